/*
 * Writes the auto-start flag and its set of instance IDs into the same mutable preferences object.
 * Because both keys change in that one object, whatever commits it saves the flag and the IDs
 * together.
 */
package com.solnevan.mux.service

import androidx.datastore.preferences.core.MutablePreferences
import com.solnevan.mux.utils.KEY_AUTO_START_INSTANCE_IDS
import com.solnevan.mux.utils.KEY_AUTO_START_INSTANCES

internal class AutoStartInstancesSaver(
    private val value: Boolean,
    private val ids: Set<String>
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[KEY_AUTO_START_INSTANCES] = value
        preferences[KEY_AUTO_START_INSTANCE_IDS] = ids
    }
}
