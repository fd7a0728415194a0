/*
 * Holds an instance and, when run, refreshes it with the flag set to true.
 */
package com.solnevan.mux.service

internal class InstanceRefresher(
    private val instance: MuxInstance
) {
    suspend fun run() {
        instance.refresh(true)
    }
}
