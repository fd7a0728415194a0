/*
 * Defines four severity levels: information, success, warning and error.
 */
package com.solnevan.mux.model

enum class MuxNotificationLevel {
    Information,
    Success,
    Warning,
    Error,
}
