package com.solnevan.mux.service

/**
 * Waits on mux.exited alone, so the process must already be exiting.
 */
private suspend fun stopRunningAwaitExit(mux: MuxProcessService.RunningMux) {
    mux.exited.await()
}
