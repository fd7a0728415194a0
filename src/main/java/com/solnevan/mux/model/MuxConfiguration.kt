/*
 * Holds a configuration JSON string and exposes its server address, base port and offsets, all
 * read once at construction. The raw text is the identity: toJson reparses it, and equality and
 * hashing compare it, so instances whose text differs are unequal.
 */
package com.solnevan.mux.model

import org.json.JSONObject

class MuxConfiguration private constructor(private val raw: String) {
    private val json = JSONObject(raw)
    val serverAddress: String = json.optString("server", "")
    val basePort: Int = when (val value = json.opt("port")) {
        is Number -> value.toInt()
        else -> 0
    }
    val offsets: List<MuxOffset> = json.optJSONArray("offsets")?.let { array ->
        buildList {
            for (i in 0 until array.length()) {
                // A non-object element still adds an offset, with port and mode both null.
                val item = array.optJSONObject(i)
                add(
                    MuxOffset(
                        item?.opt("port").let { it as? Number }?.toInt(),
                        item?.opt("mode") as? String
                    )
                )
            }
        }
    } ?: emptyList()

    fun toJson(): JSONObject = JSONObject(raw)

    override fun equals(other: Any?): Boolean = other is MuxConfiguration && other.raw == raw
    override fun hashCode(): Int = raw.hashCode()

    companion object {
        fun fromJson(json: JSONObject): MuxConfiguration = MuxConfiguration(json.toString())
    }
}
