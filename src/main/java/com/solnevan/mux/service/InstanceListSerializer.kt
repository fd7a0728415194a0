/*
 * Serializes the instance list for DataStore as indented UTF-8 JSON and defaults to an empty list.
 * A JSON or argument error while reading becomes a CorruptionException, which hands control to
 * DataStore's corruption handling.
 */
package com.solnevan.mux.service

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import com.solnevan.mux.model.MuxInstanceConfig
import org.json.JSONArray
import org.json.JSONException
import java.io.InputStream
import java.io.OutputStream

internal object InstanceListSerializer : Serializer<List<MuxInstanceConfig>> {
    override val defaultValue: List<MuxInstanceConfig> = emptyList()

    override suspend fun readFrom(input: InputStream): List<MuxInstanceConfig> {
        val text = String(input.readBytes(), Charsets.UTF_8)
        // A blank file yields the empty list instead of a parse error.
        if (text.isBlank()) return emptyList()
        return try {
            MuxInstanceConfig.listFromJson(JSONArray(text))
        } catch (exception: JSONException) {
            throw CorruptionException("实例配置文件已损坏", exception)
        } catch (exception: IllegalArgumentException) {
            throw CorruptionException("实例配置文件已损坏", exception)
        }
    }

    override suspend fun writeTo(t: List<MuxInstanceConfig>, output: OutputStream) {
        // Indents two spaces per level.
        output.write(MuxInstanceConfig.listToJson(t).toString(2).toByteArray(Charsets.UTF_8))
    }
}
