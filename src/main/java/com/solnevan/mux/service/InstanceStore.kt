package com.solnevan.mux.service

import android.content.Context
import androidx.datastore.core.DataStoreFactory
import com.solnevan.mux.model.MuxInstanceConfig
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first

/**
 * The saved instances, as one JSON list in the app's files folder.
 */
class InstanceStore(context: Context) {
    private val store = DataStoreFactory.create(InstanceListSerializer) {
        File(context.filesDir, "instances.json")
    }

    suspend fun load(): List<MuxInstanceConfig> = store.data.first()

    /**
     * Replaces the instance with the same id, or appends a new one.
     */
    suspend fun upsert(config: MuxInstanceConfig) {
        store.updateData { list ->
            if (list.any { it.id == config.id }) list.map { if (it.id == config.id) config else it } else list + config
        }
    }

    suspend fun delete(id: UUID) {
        store.updateData { list -> list.filterNot { it.id == id } }
    }
}
