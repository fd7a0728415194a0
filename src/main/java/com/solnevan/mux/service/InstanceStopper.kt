/*
 * Holds an instance and, when run, stops it only if it is running.
 */
package com.solnevan.mux.service

internal class InstanceStopper(
    private val instance: MuxInstance
) {
    suspend fun run() {
        instance.stopIfRunning()
    }
}
