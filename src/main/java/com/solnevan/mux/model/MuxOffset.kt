/*
 * Pairs an optional port number with an optional mode string.
 */
package com.solnevan.mux.model

data class MuxOffset(
    val port: Int?,
    val mode: String?,
)
