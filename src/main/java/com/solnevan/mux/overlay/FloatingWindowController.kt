/*
 * Draws the app's overlay windows through WindowManager. start() first loads the saved position,
 * then collects a combined flow; every emission either hides the window or shows it and re-renders
 * it. Only one of the bubble or the panel is attached at a time. A panel opens only after
 * removeViews, and a bubble is added only when nothing is showing or right after removeViews. The
 * themed context is built once for each dark mode value and dropped by hide. Dragging the bubble
 * moves the shared x and y, which are then saved, and every new window opens at that position.
 */
package com.solnevan.mux.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.core.view.isVisible
import androidx.datastore.preferences.core.edit
import com.solnevan.mux.MainActivity
import com.solnevan.mux.R
import com.solnevan.mux.databinding.OverlayBubbleBinding
import com.solnevan.mux.databinding.OverlayInstanceRowBinding
import com.solnevan.mux.databinding.OverlayPanelBinding
import com.solnevan.mux.model.InstanceSnapshot
import com.solnevan.mux.model.MuxInstanceState
import com.solnevan.mux.model.MuxSummary
import com.solnevan.mux.service.MuxManager
import com.solnevan.mux.utils.KEY_FLOATING_WINDOW_X
import com.solnevan.mux.utils.KEY_FLOATING_WINDOW_Y
import com.solnevan.mux.utils.dataStore
import com.solnevan.mux.utils.formatSpeed
import com.solnevan.mux.utils.nightModeFlag
import com.solnevan.mux.view.setStatusColor
import com.solnevan.mux.view.statusColor
import kotlin.math.abs
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The floating window shown over other apps while the app is in the background: a draggable
 * bubble with the speeds, which a tap turns into a panel of the instances and the newest logs.
 */
class FloatingWindowController(
    private val app: Context,
    private val manager: MuxManager,
) {
    /**
     * Overlay windows are added to and removed from this manager using TYPE_APPLICATION_OVERLAY
     * params.
     */
    private val windowManager = app.getSystemService(WindowManager::class.java)
    private var bubble: OverlayBubbleBinding? = null
    private var panel: OverlayPanelBinding? = null
    /**
     * Row bindings of the open panel, one for each snapshot in the same order; they are reused
     * while the count stays the same.
     */
    private val rows = mutableListOf<OverlayInstanceRowBinding>()
    /**
     * Cached by context(); null until first use and again after hide.
     */
    private var themedContext: Context? = null
    /**
     * The dark mode setting the cached theme was built for; start() compares it with each new
     * setting.
     */
    private var darkMode = ""
    /**
     * The window's offset from the top-start corner, shared by the bubble and the panel; y starts
     * at DEFAULT_Y until a saved value loads.
     */
    private var x = 0
    private var y = DEFAULT_Y

    val isShowing: Boolean get() = bubble != null || panel != null

    fun start() {
        manager.scope.launch {
            // If the read fails, the defaults stay; a missing key keeps the current value.
            runCatching { app.dataStore.data.first() }.getOrNull()?.let { preferences ->
                x = preferences[KEY_FLOATING_WINDOW_X] ?: x
                y = preferences[KEY_FLOATING_WINDOW_Y] ?: y
            }
            // The summary, snapshots and log revision are ignored in the lambda; they are combined
            // only so that any change to them triggers another render.
            combine(manager.settings, manager.appForeground, manager.summary, manager.snapshots, manager.logRevision) { settings, foreground, _, _, _ ->
                settings to foreground
            }.collect { (settings, foreground) ->
                if (!settings.floatingWindow || foreground || !Settings.canDrawOverlays(app)) {
                    hide()
                    return@collect
                }
                // A changed dark mode setting rebuilds the window in the new theme.
                if (settings.darkMode != darkMode) hide()
                darkMode = settings.darkMode
                // An open panel is kept; a bubble is created only when no window is attached.
                if (!isShowing) showBubble()
                render()
            }
        }
    }

    private fun context(): Context = themedContext ?: run {
        val configuration = Configuration(app.resources.configuration)
        // Only the night bits of uiMode are replaced, with the flag for the chosen mode; all other
        // uiMode bits are kept.
        configuration.uiMode = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or nightModeFlag(darkMode)
        ContextThemeWrapper(app.createConfigurationContext(configuration), R.style.Theme_SakuraMux).also {
            // Below API 31 the NoDynamic style is layered on top with force=true, so its
            // attributes override the base theme's.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) it.theme.applyStyle(R.style.Theme_SakuraMux_NoDynamic, true)
            themedContext = it
        }
    }

    /**
     * A new params object is built on each call from the current x and y, so the panel opens where
     * the bubble was. Because of FLAG_NOT_FOCUSABLE, the window does not take key focus from the
     * app underneath.
     */
    private fun layoutParams() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).also {
        // With TOP|START gravity, x and y are offsets from the top-start corner.
        it.gravity = Gravity.TOP or Gravity.START
        it.x = x
        it.y = y
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showBubble() {
        val binding = OverlayBubbleBinding.inflate(LayoutInflater.from(context()))
        val params = layoutParams()
        // Movement within the touch slop still counts as a tap.
        val slop = ViewConfiguration.get(app).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        var dragging = false
        binding.root.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Once a drag starts it lasts until the next DOWN, even if the finger comes
                    // back within the slop. For example, with a slop of 8, moves of 5 and then 10
                    // pixels start the drag at 10.
                    if (dragging || abs(dx) > slop || abs(dy) > slop) {
                        dragging = true
                        // The position is the saved base plus the total movement since DOWN, not a
                        // sum of small steps, so x and y stay unchanged until the drag ends.
                        params.x = x + dx.toInt()
                        params.y = y + dy.toInt()
                        windowManager.updateViewLayout(view, params)
                    }
                }
                // Releasing after a drag saves the new position; releasing after a tap opens the
                // panel.
                MotionEvent.ACTION_UP -> if (dragging) savePosition(params.x, params.y) else showPanel()
            }
            // Every event is consumed, so the bubble keeps receiving MOVE and UP after DOWN.
            true
        }
        windowManager.addView(binding.root, params)
        bubble = binding
    }

    private fun showPanel() {
        // The bubble is removed first, so only the panel stays attached.
        removeViews()
        val binding = OverlayPanelBinding.inflate(LayoutInflater.from(context()))
        binding.panelOpenApp.setOnClickListener {
            // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            app.startActivity(Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        binding.panelCollapse.setOnClickListener {
            // Swaps back to the bubble and renders it right away, without waiting for the next
            // flow emission.
            removeViews()
            showBubble()
            render()
        }
        windowManager.addView(binding.root, layoutParams())
        panel = binding
        render()
    }

    /**
     * x and y change at once, so the next layoutParams call uses them. Saving runs later on the
     * manager's scope, and a failed write is dropped by runCatching.
     */
    private fun savePosition(newX: Int, newY: Int) {
        x = newX
        y = newY
        manager.scope.launch {
            runCatching {
                app.dataStore.edit {
                    it[KEY_FLOATING_WINDOW_X] = newX
                    it[KEY_FLOATING_WINDOW_Y] = newY
                }
            }
        }
    }

    /**
     * Reads the flows' current values directly, not the values from collect, and updates whichever
     * of the bubble or panel is attached.
     */
    private fun render() {
        val summary = manager.summary.value
        bubble?.let { binding ->
            binding.bubbleStatus.backgroundTintList = ColorStateList.valueOf(statusColor(context(), summary.faulted > 0, overallState(summary)))
            binding.bubbleUp.text = "↑ ${formatSpeed(summary.speedUp)}"
            binding.bubbleDown.text = "↓ ${formatSpeed(summary.speedDown)}"
        }
        panel?.let { binding ->
            val snapshots = manager.snapshots.value
            binding.panelSummary.text = "${summary.running}/${snapshots.size} 运行中 · ↑ ${formatSpeed(summary.speedUp)} ↓ ${formatSpeed(summary.speedDown)}"
            // Rows are inflated again only when the count changes; for example, three rows and
            // four snapshots rebuilds all four. Otherwise the existing rows are bound again in
            // order.
            if (rows.size != snapshots.size) {
                binding.panelInstances.removeAllViews()
                rows.clear()
                repeat(snapshots.size) {
                    rows += OverlayInstanceRowBinding.inflate(LayoutInflater.from(context()), binding.panelInstances, true)
                }
            }
            // The index is always in range, because the check above makes the two sizes equal.
            snapshots.forEachIndexed { index, item -> bindRow(rows[index], item) }
            binding.panelEmpty.isVisible = snapshots.isEmpty()
            // Shows the last LOG_LINES entries, one plain-text line each.
            binding.panelLogs.text = manager.logSnapshot().takeLast(LOG_LINES).joinToString("\n") { it.toPlainText() }
        }
    }

    private fun bindRow(row: OverlayInstanceRowBinding, item: InstanceSnapshot) {
        row.rowStatus.setStatusColor(item)
        row.rowName.text = item.name
        // When statusDetail is blank, the state text and endpoint are shown instead.
        row.rowDetail.text = item.statusDetail.ifBlank { "${item.stateText} · ${item.endpoint}" }
        // The listener is removed before isChecked is set, so rebinding does not call toggle; it
        // is attached again below.
        row.rowToggle.setOnCheckedChangeListener(null)
        row.rowToggle.isChecked = item.isToggleOn
        row.rowToggle.isEnabled = item.canToggle
        // The listener captures this item's id; the next bind replaces it.
        row.rowToggle.setOnCheckedChangeListener { _, _ -> manager.toggle(item.id) }
    }

    /**
     * Running takes priority over active. For example, 0 running and 2 active gives Starting, and
     * 0 and 0 gives Stopped.
     */
    private fun overallState(summary: MuxSummary) = when {
        summary.running > 0 -> MuxInstanceState.Running
        summary.active > 0 -> MuxInstanceState.Starting
        else -> MuxInstanceState.Stopped
    }

    private fun removeViews() {
        // A failed removeView is ignored, so the fields below are still cleared.
        listOfNotNull<View>(bubble?.root, panel?.root).forEach { runCatching { windowManager.removeView(it) } }
        bubble = null
        panel = null
        // Old rows belong to the removed panel, so the next panel starts with none and inflates
        // its own.
        rows.clear()
    }

    private fun hide() {
        removeViews()
        // Unlike removeViews alone, which the panel swaps use, this also drops the theme, so the
        // next window is built in the current dark mode.
        themedContext = null
    }

    private companion object {
        const val DEFAULT_Y = 200
        const val LOG_LINES = 5
    }
}
