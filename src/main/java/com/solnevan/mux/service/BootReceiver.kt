package com.solnevan.mux.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.solnevan.mux.muxManager

/**
 * Enabled by the start_on_boot setting; restores the instances that were running.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) context.muxManager.initialize(true)
    }
}
