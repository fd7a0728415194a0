/*
 * Holds an instance with an edited name, listen address and optional base port, and applies them
 * to that instance when run.
 */
package com.solnevan.mux.service

internal class EditSaver(
    private val instance: MuxInstance,
    private val name: String,
    private val listenAddress: String,
    private val basePortOverride: Int?
) {
    suspend fun run() {
        instance.saveEdit(name, listenAddress, basePortOverride)
    }
}
