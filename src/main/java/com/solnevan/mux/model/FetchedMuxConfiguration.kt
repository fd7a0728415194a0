/*
 * Pairs a fetched mux configuration with its access code and name.
 */
package com.solnevan.mux.model

data class FetchedMuxConfiguration(
    val accessCode: String,
    val name: String,
    val configuration: MuxConfiguration,
)
