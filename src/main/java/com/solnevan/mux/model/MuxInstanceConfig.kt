/*
 * Describes one mux instance's saved settings and converts them to and from JSON, singly or as an
 * array. The nested configuration round-trips through MuxConfiguration's raw text, and the
 * effective port prefers the per-instance override. Reading is lenient except for the id, and
 * unparsable timestamps become the current time.
 */
package com.solnevan.mux.model

import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class MuxInstanceConfig(
    val id: UUID = UUID.randomUUID(),
    val accessCode: String = "",
    val password: String = "",
    val name: String = "Sakura Mux",
    val refreshName: Boolean = true,
    val configuration: MuxConfiguration,
    val listenAddress: String = "localhost",
    val basePortOverride: Int? = null,
    val refreshedAt: Instant = Instant.now(),
) {
    /**
     * An absent override is written as JSON null so the key is still present; fromJson turns any
     * non-number back into null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id.toString())
        .put("accessCode", accessCode)
        .put("password", password)
        .put("name", name)
        .put("refreshName", refreshName)
        .put("config", configuration.toJson())
        .put("listenAddress", listenAddress)
        .put("basePortOverride", basePortOverride ?: JSONObject.NULL)
        .put("refreshedAt", refreshedAt.toString())

    /**
     * An override of 9000 wins over a configured port of 8000; with no override the configured
     * value is used, which is 0 when the port is absent.
     */
    val effectiveBasePort: Int
        get() = basePortOverride ?: configuration.basePort

    companion object {
        /**
         * A missing or malformed id throws; a missing config becomes an empty object, giving an
         * empty server, port 0 and no offsets.
         */
        fun fromJson(json: JSONObject): MuxInstanceConfig {
            return MuxInstanceConfig(
                id = UUID.fromString(json.getString("id")),
                accessCode = json.optString("accessCode", ""),
                password = json.optString("password", ""),
                name = json.optString("name", "Sakura Mux"),
                refreshName = json.optBoolean("refreshName", true),
                configuration = MuxConfiguration.fromJson(json.optJSONObject("config") ?: JSONObject()),
                listenAddress = json.optString("listenAddress", "localhost"),
                basePortOverride = when (val value = json.opt("basePortOverride")) {
                    is Number -> value.toInt()
                    else -> null
                },
                refreshedAt = parseInstant(json.optString("refreshedAt", "")),
            )
        }

        fun listToJson(list: List<MuxInstanceConfig>): JSONArray {
            return JSONArray().apply {
                list.forEach { put(it.toJson()) }
            }
        }

        fun listFromJson(array: JSONArray): List<MuxInstanceConfig> {
            return buildList {
                for (i in 0 until array.length()) {
                    // Any non-object element throws, so the whole list fails.
                    add(fromJson(array.getJSONObject(i)))
                }
            }
        }

        private fun parseInstant(value: String): Instant {
            return runCatching { Instant.parse(value) }
                .recoverCatching { OffsetDateTime.parse(value).toInstant() }
                .getOrDefault(Instant.now())
        }
    }
}
