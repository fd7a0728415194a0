/*
 * Tests the floating overlay that shows while the app is in the background. Windows are read from
 * Robolectric's ShadowWindowManagerImpl, keeping only views whose type is
 * TYPE_APPLICATION_OVERLAY, and window() succeeds only once exactly one such view is attached. In
 * these tests the overlay needs three things together: the floating-window setting in the
 * DataStore, overlay permission from ShadowSettings, and the app in the background. It first
 * appears as a bubble showing speeds, becomes a panel when tapped, and stores its position after a
 * drag.
 */
package com.solnevan.mux.overlay

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import com.google.android.material.materialswitch.MaterialSwitch
import com.solnevan.mux.AppTest
import com.solnevan.mux.MainActivity
import com.solnevan.mux.R
import com.solnevan.mux.StandIns
import com.solnevan.mux.StandIns.waitUntil
import com.solnevan.mux.model.MuxInstanceState
import com.solnevan.mux.model.MuxNotificationLevel
import com.solnevan.mux.utils.KEY_FLOATING_WINDOW
import com.solnevan.mux.utils.KEY_FLOATING_WINDOW_X
import com.solnevan.mux.utils.KEY_FLOATING_WINDOW_Y
import com.solnevan.mux.utils.dataStore
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

class FloatingWindowControllerTest : AppTest() {
    private val windows
        get() = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    private fun window(): View {
        waitUntil { windows.size == 1 }
        return windows.single()
    }

    /**
     * Writes the setting directly to the DataStore, bypassing the settings screen.
     */
    private fun setFloatingWindow(on: Boolean) = runBlocking { app.dataStore.edit { it[KEY_FLOATING_WINDOW] = on } }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        // Dispatches the event straight to the view, with both down time and event time set to
        // now.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    @Test
    fun bubbleInTheBackgroundOpensAPanelWhoseSwitchAndButtonsWork() {
        ShadowSettings.setCanDrawOverlays(true)
        setFloatingWindow(true)
        launch()
        val port = StandIns.freePort()
        val instance = startEchoInstance("FLOAT", port, "悬浮实例")
        background()
        val bubble = window()
        Socket("127.0.0.1", port).use { socket ->
            thread(isDaemon = true) { runCatching { socket.getInputStream().readAllBytes() } }
            // Speeds come from the bytes between two status reports, so the traffic keeps flowing.
            waitUntil {
                // Writing 1 KB on every poll keeps bytes flowing between status reports until both
                // speeds leave zero.
                socket.getOutputStream().write(ByteArray(1024))
                bubble.findViewById<TextView>(R.id.bubbleUp)!!.text != "↑ 0 B/s" && bubble.findViewById<TextView>(R.id.bubbleDown)!!.text != "↓ 0 B/s"
            }
        }
        // A down and an up at the same point count as a tap, which replaces the bubble with a
        // panel; window() still finds a single overlay.
        touch(bubble, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(bubble, MotionEvent.ACTION_UP, 10f, 10f)
        val panel = window()
        waitUntil { panel.findViewById<TextView>(R.id.rowName)?.text == "悬浮实例" }
        assertEquals(View.GONE, panel.findViewById<View>(R.id.panelEmpty)!!.visibility)
        // The panel row's switch stops the running instance.
        panel.findViewById<MaterialSwitch>(R.id.rowToggle)!!.performClick()
        waitForState(instance.id, MuxInstanceState.Stopped)
        panel.findViewById<View>(R.id.panelOpenApp)!!.performClick()
        // The open-app button starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        foreground()
        // Returning to the foreground removes every overlay, and the controller reports it is no
        // longer showing.
        assertTrue(windows.isEmpty())
        assertFalse(manager.floatingWindow.isShowing)
    }

    @Test
    fun windowShowsOnlyWithTheSettingThePermissionAndTheAppInTheBackground() {
        ShadowSettings.setCanDrawOverlays(true)
        launch()
        background()
        StandIns.idle(200)
        // Each phase leaves one of the three conditions unmet and expects no overlay. The idle
        // gives a window time to appear if one were going to.
        assertTrue("setting off", windows.isEmpty())
        foreground()
        setFloatingWindow(true)
        StandIns.idle(200)
        assertTrue("in the foreground", windows.isEmpty())
        ShadowSettings.setCanDrawOverlays(false)
        background()
        StandIns.idle(200)
        assertTrue("no permission", windows.isEmpty())
        foreground()
        ShadowSettings.setCanDrawOverlays(true)
        background()
        // With all three conditions met, window() waits for the single overlay.
        window()
        // While it shows, an error with no screen to show it becomes a toast.
        manager.notify("出错了", "详情", MuxNotificationLevel.Error)
        // The toast text joins the title and detail with a full-width colon.
        assertEquals("出错了：详情", ShadowToast.getTextOfLatestToast())
        // Turning the setting off while in the background removes the overlay.
        setFloatingWindow(false)
        waitUntil { windows.isEmpty() }
    }

    @Test
    fun draggedBubbleKeepsItsPosition() {
        ShadowSettings.setCanDrawOverlays(true)
        setFloatingWindow(true)
        launch()
        background()
        val bubble = window()
        val start = bubble.layoutParams as WindowManager.LayoutParams
        val (x, y) = start.x to start.y
        touch(bubble, MotionEvent.ACTION_DOWN, 10f, 10f)
        // Moving from (10, 10) to (110, 70) is a drag of (+100, +60), so the stored and applied
        // position is (x + 100, y + 60).
        touch(bubble, MotionEvent.ACTION_MOVE, 110f, 70f)
        touch(bubble, MotionEvent.ACTION_UP, 110f, 70f)
        StandIns.idle(200)
        // A drag is not a tap, so the same bubble remains and no panel replaces it.
        assertTrue("still a bubble", windows.single() === bubble)
        val saved = runBlocking { app.dataStore.data.first() }
        assertEquals(x + 100 to y + 60, saved[KEY_FLOATING_WINDOW_X] to saved[KEY_FLOATING_WINDOW_Y])
        foreground()
        // Hiding the overlay and showing it again restores the stored position.
        background()
        val shown = window().layoutParams as WindowManager.LayoutParams
        assertEquals(x + 100 to y + 60, shown.x to shown.y)
    }
}
