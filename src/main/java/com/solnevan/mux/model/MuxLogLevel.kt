/*
 * Lists log severities, which MuxLogEntry maps to one-letter tags.
 */
package com.solnevan.mux.model

enum class MuxLogLevel {
    Debug,
    Info,
    Warning,
    Error,
}
