/*
 * Stores the given set of instance IDs under the auto-start IDs key in a mutable preferences
 * object, replacing any set stored there before.
 */
package com.solnevan.mux.service

import androidx.datastore.preferences.core.MutablePreferences
import com.solnevan.mux.utils.KEY_AUTO_START_INSTANCE_IDS

internal class AutoStartIdsSaver(
    private val ids: Set<String>
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[KEY_AUTO_START_INSTANCE_IDS] = ids
    }
}
