package com.solnevan.mux.service

/**
 * Suspends the caller until mux.exited completes; it sends nothing to the process itself.
 */
private suspend fun stopRunningAwaitExit(mux: MuxProcessService.RunningMux) {
    mux.exited.await()
}
