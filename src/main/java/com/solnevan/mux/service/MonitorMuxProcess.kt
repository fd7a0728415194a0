/*
 * Watches a started mux until its process exits, reading stdout and stderr concurrently. It then
 * unregisters the mux under lock, fails a still-pending ready signal, reports the exit through the
 * callback and completes exited.
 */
package com.solnevan.mux.service

import com.solnevan.mux.model.MuxProcessExit
import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun MuxProcessService.monitorMuxProcess(
    mux: MuxProcessService.RunningMux,
    id: UUID,
) = coroutineScope {
    // Stays null if waiting throws, so the startup failure message says the code is unknown.
    var exitCode: Int? = null
    try {
        val stdoutJob = launch {
            readOutput(mux)
        }
        val stderrJob = launch {
            readError(mux)
        }
        exitCode = mux.process.waitFor()
        stdoutJob.join()
        stderrJob.join()
    } catch (e: Exception) {
        if (mux.lastError == null) {
            mux.lastError = "实例进程监控失败：${e.message}"
        }
    } finally {
        synchronized(lock) {
            // The identity check leaves a different mux registered under the same id untouched.
            if (running[id] === mux) {
                running.remove(id)
            }
        }
        if (!mux.ready.isCompleted) {
            mux.ready.completeExceptionally(
                IllegalStateException(
                    mux.lastError ?: "实例在启动期间退出，代码 ${exitCode ?: "未知"}",
                ),
            )
        }
        // A requested stop is reported as code 0 with no error.
        val exit = if (mux.stopRequested) {
            MuxProcessExit(0, "")
        } else {
            MuxProcessExit(
                exitCode = exitCode,
                // MuxInstance words an empty error itself, telling a kill by a signal apart.
                error = mux.lastError.orEmpty(),
            )
        }
        try {
            mux.exitCallback(exit)
        } catch (_: Exception) {
            // A failing exit callback must not break the cleanup below.
        } finally {
            // Completed even when the callback throws, so callers waiting on exited are released.
            mux.exited.complete(Unit)
            runCatching { mux.process.outputStream.close() }
        }
    }
}
