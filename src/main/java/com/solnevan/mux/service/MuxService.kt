/*
 * Runs as a foreground service alongside the manager. onCreate tells the manager, enters the
 * foreground with a notification built from the current summary, and then collects the summary.
 * Each summary either refreshes the notification or, when nothing is active, stops the service.
 * The notification's exit action comes back through onStartCommand to manager.exit. onDestroy
 * cancels the collection, stops every instance process and then tells the manager.
 */
package com.solnevan.mux.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.solnevan.mux.MainActivity
import com.solnevan.mux.R
import com.solnevan.mux.model.MuxSummary
import com.solnevan.mux.muxManager
import com.solnevan.mux.utils.formatSpeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Keeps the app in the foreground while an instance is active, with the running summary in its
 * notification; it stops itself once nothing is active.
 */
class MuxService : Service() {
    /**
     * Collects on the main thread; the scope lives until onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val notificationManager get() = getSystemService(NotificationManager::class.java)

    /**
     * The service cannot be bound; it is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val manager = muxManager
        manager.onServiceCreated()
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL, "常驻通知", NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) }
        )
        // A service started with startForegroundService must call startForeground soon after it is
        // created, so this happens in onCreate, before any summary is collected.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, buildNotification(manager.summary.value), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
        scope.launch {
            // summary is a StateFlow, so the current value arrives first: if nothing is active
            // when the service is created, it stops right away.
            manager.summary.collect { summary ->
                if (summary.active == 0) stopSelf() else notificationManager.notify(NOTIFICATION_ID, buildNotification(summary))
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_EXIT) muxManager.exit()
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        val manager = muxManager
        // All processes are stopped before the manager learns that the service is gone.
        manager.processService.stopAll()
        manager.onServiceDestroyed()
        super.onDestroy()
    }

    private fun buildNotification(summary: MuxSummary): Notification {
        // The two PendingIntents use separate request codes; FLAG_UPDATE_CURRENT updates an
        // existing intent in place whenever the notification is rebuilt.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), flags)
        val exit = PendingIntent.getService(this, 1, Intent(this, MuxService::class.java).setAction(ACTION_EXIT), flags)
        // Ongoing keeps users from swiping it away, and only-alert-once keeps each update from
        // alerting again.
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_handmade)
            .setContentTitle("${summary.running} 个实例运行中")
            .setContentText("↑ ${formatSpeed(summary.speedUp)}  ↓ ${formatSpeed(summary.speedDown)} · ${summary.connections} 个连接")
            .setContentIntent(open)
            .addAction(R.drawable.baseline_power_settings_new_24, "退出", exit)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        const val ACTION_EXIT = "com.solnevan.mux.action.EXIT"
        private const val CHANNEL = "PersistentChannel"
        private const val NOTIFICATION_ID = 1

        /**
         * Uses startForegroundService on API 26 and later, which is why onCreate enters the
         * foreground.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, MuxService::class.java))
        }
    }
}
