/*
 * Aggregates instance counts, byte totals, speeds and connections, with every field defaulting to
 * zero.
 */
package com.solnevan.mux.model

data class MuxSummary(
    val running: Int = 0,
    val active: Int = 0,
    val faulted: Int = 0,
    val bytesUp: Long = 0,
    val bytesDown: Long = 0,
    val speedUp: Long = 0,
    val speedDown: Long = 0,
    val connections: Int = 0,
)
