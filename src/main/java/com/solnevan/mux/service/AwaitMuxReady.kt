/*
 * Suspends until the mux's ready signal completes; any failure it was completed with is rethrown.
 */
package com.solnevan.mux.service

import kotlinx.coroutines.coroutineScope

private suspend fun MuxProcessService.awaitMuxReady(mux: MuxProcessService.RunningMux) = coroutineScope {
    mux.ready.await()
}
