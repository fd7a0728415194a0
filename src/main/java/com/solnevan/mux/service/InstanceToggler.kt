/*
 * Holds an instance and, when run, switches its state through its toggle call.
 */
package com.solnevan.mux.service

internal class InstanceToggler(
    private val instance: MuxInstance
) {
    suspend fun run() {
        instance.toggle()
    }
}
