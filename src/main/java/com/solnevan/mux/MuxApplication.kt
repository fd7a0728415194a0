/*
 * Creates one MuxManager per process in Application.onCreate and exposes it to any Context through
 * the muxManager extension, which casts the application context.
 */
@file:JvmName("MuxApplicationKt")

package com.solnevan.mux

import android.app.Application
import android.content.Context
import com.solnevan.mux.service.MuxManager

class MuxApplication : Application() {
    lateinit var manager: MuxManager
        private set

    override fun onCreate() {
        super.onCreate()
        manager = MuxManager(this)
    }
}

val Context.muxManager: MuxManager
    get() = (applicationContext as MuxApplication).manager
