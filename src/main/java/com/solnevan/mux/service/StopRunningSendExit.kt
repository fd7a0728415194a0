/*
 * Writes the exit command to the running process's stdin and returns without waiting for it to
 * exit.
 */
package com.solnevan.mux.service

private fun stopRunningSendExit(mux: MuxProcessService.RunningMux) {
    mux.writeStdin(MuxProcessService.EXIT_COMMAND)
}
