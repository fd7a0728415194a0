/*
 * Immutable value pairing a title and message text with a notification level.
 */
package com.solnevan.mux.service

import com.solnevan.mux.model.MuxNotificationLevel

data class UiMessage(
    val title: String,
    val message: String,
    val level: MuxNotificationLevel
)
