package com.solnevan.mux

import android.app.Application
import com.solnevan.mux.service.MuxManager

class MuxApplication : Application() {
    lateinit var manager: MuxManager
        private set

    override fun onCreate() {
        super.onCreate()
        // Set before any activity starts; reading it earlier throws.
        manager = MuxManager(this)
    }
}
