/*
 * Pairs a nullable exit code with an error text that is never null.
 */
package com.solnevan.mux.model

data class MuxProcessExit(
    val exitCode: Int?,
    val error: String,
)
