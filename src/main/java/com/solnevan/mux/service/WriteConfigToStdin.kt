/*
 * Passes the config bytes to the mux's writeStdin inside a coroutine scope.
 */
package com.solnevan.mux.service

import kotlinx.coroutines.coroutineScope

private suspend fun MuxProcessService.writeConfigToStdin(
    mux: MuxProcessService.RunningMux,
    configBytes: ByteArray,
) = coroutineScope {
    mux.writeStdin(configBytes)
}
