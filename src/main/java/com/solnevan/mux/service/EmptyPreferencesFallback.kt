/*
 * Serves as a fallback that emits empty preferences in place of values from a failed upstream
 * flow.
 */
package com.solnevan.mux.service

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

internal class EmptyPreferencesFallback {
    /**
     * The signature, a collector plus a throwable, matches the action taken by the kotlinx catch
     * operator.
     */
    suspend operator fun invoke(
        collector: FlowCollector<in Preferences>,
        exception: Throwable
    ) {
        collector.emit(emptyPreferences())
    }
}
