package com.solnevan.mux.service

/**
 * Suspends until mux.exited completes; it does not ask the process to stop.
 */
private suspend fun stopRunningAwaitExit(mux: MuxProcessService.RunningMux) {
    mux.exited.await()
}
