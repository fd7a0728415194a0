@file:JvmName("MuxApplicationKt")

package com.solnevan.mux

import android.content.Context
import com.solnevan.mux.service.MuxManager

/**
 * Throws if the application class is not MuxApplication; every context shares this one manager.
 */
val Context.muxManager: MuxManager
    get() = (applicationContext as MuxApplication).manager
