/*
 * Holds one log event, stamped with the current epoch milliseconds unless given.
 */
package com.solnevan.mux.model

data class MuxLogMessage(
    val level: MuxLogLevel,
    val code: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis(),
)
