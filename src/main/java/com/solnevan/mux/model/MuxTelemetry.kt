/*
 * Carries byte totals and connection counters, each of which defaults to zero.
 */
package com.solnevan.mux.model

data class MuxTelemetry(
    val bytesUp: Long = 0,
    val bytesDown: Long = 0,
    val activeConnections: Int = 0,
    val connectionsCreated: Long = 0,
)
