/*
 * Wraps one instance so that its auto-start attempt can run later as a suspending call.
 */
package com.solnevan.mux.service

internal class AutoStartRestorer(
    private val instance: MuxInstance
) {
    suspend fun run() {
        instance.tryAutoStart()
    }
}
