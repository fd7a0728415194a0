/*
 * Immutable settings record with defaults: darkMode is free text defaulting to "auto", and the
 * eight other options are boolean flags.
 */
package com.solnevan.mux.service

/**
 * As a data class, copy() can change one option and keep the rest.
 */
data class MuxSettings(
    val darkMode: String = "auto",
    val autoStartInstances: Boolean = true,
    val useSystemProxy: Boolean = false,
    val debugOutput: Boolean = false,
    val persistentNotification: Boolean = true,
    val floatingWindow: Boolean = false,
    val alertNotification: Boolean = true,
    val requestWakeLock: Boolean = false,
    val requestWifiLock: Boolean = false
)
