/*
 * Turns a MuxLogMessage into a single-line log record with formatted time, one-letter level and
 * flattened source and message, and renders it as space-separated text.
 */
package com.solnevan.mux.model

import java.time.Instant
import kotlin.text.Regex

data class MuxLogEntry(
    val id: Long,
    val time: String,
    val level: String,
    val source: String,
    val message: String,
) {
    fun toPlainText(): String = "$time $level $source $message"

    companion object {
        private val lineBreakRegex = Regex("\\r\\n?|\\n")

        fun create(id: Long, source: String, message: MuxLogMessage): MuxLogEntry {
            return MuxLogEntry(
                id = id,
                time = logTimeFormatter.format(Instant.ofEpochMilli(message.timestamp)),
                level = when (message.level) {
                    MuxLogLevel.Debug -> "D"
                    MuxLogLevel.Info -> "I"
                    MuxLogLevel.Warning -> "W"
                    MuxLogLevel.Error -> "E"
                },
                source = source.normalizeLine(),
                message = message.message.normalizeLine(),
            )
        }

        /**
         * Each CRLF, lone CR or LF becomes " | ", so "a\r\nb" reads "a | b" and the entry stays on
         * one line.
         */
        private fun String.normalizeLine(): String = replace(lineBreakRegex, " | ")
    }
}
