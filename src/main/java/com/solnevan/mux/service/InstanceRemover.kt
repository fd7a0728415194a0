/*
 * Holds an instance and, when run, removes it through its own remove call.
 */
package com.solnevan.mux.service

internal class InstanceRemover(
    private val instance: MuxInstance
) {
    suspend fun run() {
        instance.remove()
    }
}
