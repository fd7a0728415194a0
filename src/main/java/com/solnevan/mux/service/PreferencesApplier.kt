/*
 * Works as a flow collector that hands each emitted preferences snapshot to the manager, one at a
 * time in the order they are emitted.
 */
package com.solnevan.mux.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PreferencesApplier(
    private val manager: MuxManager
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        manager.applyPreferences(value)
    }
}
