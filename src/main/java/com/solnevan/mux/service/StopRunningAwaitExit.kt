package com.solnevan.mux.service

/**
 * Suspends the caller until mux.exited completes; it sends nothing to the process itself.
 * Suspends until mux.exited completes; it does not ask the process to stop.
 * Waits on mux.exited alone, so the process must already be exiting.
 */
private suspend fun stopRunningAwaitExit(mux: MuxProcessService.RunningMux) {
    mux.exited.await()
}
