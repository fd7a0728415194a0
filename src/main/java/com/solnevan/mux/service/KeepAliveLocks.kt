/*
 * Brings a partial wake lock and a high-performance Wi-Fi lock in line with the two flags passed
 * to update; calls that repeat the current state change nothing.
 */
package com.solnevan.mux.service

import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager

/**
 * A partial wake lock and a Wi-Fi lock, each held at most once.
 */
class KeepAliveLocks(context: Context) {
    /**
     * Not reference-counted, so one release frees the lock however many times it was acquired.
     */
    private val wakeLock = context.getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mux:keep-alive")
        .apply { setReferenceCounted(false) }
    private val wifiLock = context.getSystemService(WifiManager::class.java)
        .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mux:keep-alive")
        .apply { setReferenceCounted(false) }

    fun update(wakeLock: Boolean, wifiLock: Boolean) {
        // The lock is acquired or released only when the wanted state differs from isHeld.
        if (wakeLock != this.wakeLock.isHeld) {
            if (wakeLock) this.wakeLock.acquire() else this.wakeLock.release()
        }
        if (wifiLock != this.wifiLock.isHeld) {
            if (wifiLock) this.wifiLock.acquire() else this.wifiLock.release()
        }
    }
}
