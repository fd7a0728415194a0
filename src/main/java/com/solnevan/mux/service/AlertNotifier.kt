/*
 * Posts and removes alert notifications on one channel: one notification per instance, plus one
 * shared slot for free-form messages. Every notification uses the same numeric id and is told
 * apart only by its tag. Posting again with an existing tag replaces that notification, and
 * cancelling works by tag. The channel is registered lazily, the first time any method touches the
 * manager, so posting and cancelling always go through a manager that has the channel.
 */
package com.solnevan.mux.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.solnevan.mux.MainActivity
import com.solnevan.mux.R
import com.solnevan.mux.model.InstanceSnapshot
import com.solnevan.mux.model.MuxInstanceState
import java.util.UUID

class AlertNotifier(
    private val context: Context,
) {
    /**
     * Registers the channel before the manager is first used, so every notify targets an existing
     * channel; registering an existing channel id again does not create a duplicate.
     */
    private val notificationManager: NotificationManager by lazy {
        context.getSystemService(NotificationManager::class.java).apply {
            createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "实例状态通知",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "在后台运行的实例连接异常或意外停止时发送的通知"
                    setShowBadge(false)
                },
            )
        }
    }

    fun showInstance(instance: InstanceSnapshot) {
        // Only the Error state gets the stopped title; every other state gets the
        // connection-problem title.
        val title = if (instance.state == MuxInstanceState.Error) {
            "${instance.name} 已停止运行"
        } else {
            "${instance.name} 连接异常"
        }
        // Using the instance id as the tag means a new alert for the same instance replaces its
        // earlier one. A blank detail falls back to the state text.
        post(
            tag = instance.id.toString(),
            title = title,
            content = instance.statusDetail.ifBlank { instance.stateText },
        )
    }

    fun showMessage(title: String, message: String) {
        // All messages share one tag, so each new message replaces the previous one.
        post(tag = MESSAGE_TAG, title = title, content = message)
    }

    fun cancel(id: UUID) {
        // Removes only that instance's alert, and runCatching discards any exception.
        runCatching { notificationManager.cancel(id.toString(), NOTIFICATION_ID) }
    }

    fun cancelAll() {
        // Cancels every active notification of the app that has the shared id, message slot
        // included, each by its own tag; failures are ignored.
        runCatching {
            notificationManager.activeNotifications
                .filter { it.id == NOTIFICATION_ID }
                .forEach { notificationManager.cancel(it.tag, it.id) }
        }
    }

    private fun post(tag: String, title: String, content: String) {
        // Every post builds the same intent with request code 0, so all posts share one
        // PendingIntent that opens MainActivity. Auto-cancel removes the notification when it is
        // tapped, and only-alert-once keeps updates under an existing tag silent.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_handmade)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        // A SecurityException from the manager is swallowed, so the alert is silently dropped.
        try {
            notificationManager.notify(tag, NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
        }
    }

    companion object {
        private const val CHANNEL = "InstanceAlertChannel"
        private const val NOTIFICATION_ID = 2
        private const val MESSAGE_TAG = "message"
    }
}
