/*
 * Shared helpers for the app: a preferences DataStore named "settings" with its typed keys, plus
 * small actions for opening links, copying text and applying a dark-mode choice. Each action shows
 * a short toast when it can't finish. The dark-mode strings "light" and "dark" are read the same
 * way by setDarkMode and nightModeFlag, and any other value means follow the system. The app bar
 * helper stores its expanded flag in a SavedStateHandle, and formatBytes backs formatSpeed for
 * size and rate text.
 */
package com.solnevan.mux.utils

import android.app.Activity
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.lifecycle.SavedStateHandle

import com.google.android.material.appbar.AppBarLayout

import java.util.Locale

private const val APP_BAR_EXPANDED_STATE = "app_bar_expanded"

/**
 * The delegate gives one DataStore for the "settings" file; every key below is read and written
 * through it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

val KEY_DARK_MODE = stringPreferencesKey("dark_mode")
/**
 * Keys declared here are only used elsewhere; the key name strings are what is stored, so renaming
 * one loses the saved value.
 */
val KEY_LOG_TEXT_WRAP = booleanPreferencesKey("log_text_wrap")
val KEY_LOG_FONT_SIZE = intPreferencesKey("log_font_size")
val KEY_AUTO_START_INSTANCES = booleanPreferencesKey("auto_start_instances")
val KEY_AUTO_START_INSTANCE_IDS = stringSetPreferencesKey("auto_start_instance_ids")
val KEY_USE_SYSTEM_PROXY = booleanPreferencesKey("use_system_proxy")
val KEY_DEBUG_OUTPUT = booleanPreferencesKey("debug_output")
val KEY_PERSISTENT_NOTIFICATION = booleanPreferencesKey("persistent_notification")
val KEY_FLOATING_WINDOW = booleanPreferencesKey("floating_window")
val KEY_FLOATING_WINDOW_X = intPreferencesKey("floating_window_x")
val KEY_FLOATING_WINDOW_Y = intPreferencesKey("floating_window_y")
val KEY_ALERT_NOTIFICATION = booleanPreferencesKey("alert_notification")
val KEY_REQUEST_WAKE_LOCK = booleanPreferencesKey("request_wake_lock")
val KEY_REQUEST_WIFI_LOCK = booleanPreferencesKey("request_wifi_lock")

/**
 * Index 4 is the last unit, so formatBytes stops dividing at TB however large the value is.
 */
private val byteUnits = arrayOf("B", "KB", "MB", "GB", "TB")

fun Context.openUrl(url: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, "没有找到可以执行操作的浏览器", Toast.LENGTH_SHORT).show()
    }
}

fun Context.copyText(label: String, text: String) {
    try {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(label, text))
        // From Android 13 the system shows its own clipboard confirmation, so the toast only
        // appears up to S_V2.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            Toast.makeText(this, "已复制 $text", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Falls back to the exception's class name when it has no localized message.
        Toast.makeText(this, "复制失败: ${e.localizedMessage ?: e::class.java.simpleName}", Toast.LENGTH_SHORT).show()
    }
}

fun Activity.setDarkMode(mode: String) {
    // From API 31 the choice goes to UiModeManager for this app; earlier versions set AppCompat's
    // process-wide default instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        getSystemService(UiModeManager::class.java).setApplicationNightMode(when (mode) {
            "light" -> UiModeManager.MODE_NIGHT_NO
            "dark" -> UiModeManager.MODE_NIGHT_YES
            else -> UiModeManager.MODE_NIGHT_AUTO
        })
    } else {
        AppCompatDelegate.setDefaultNightMode(when (mode) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        })
    }
}

/**
 * Returns a Configuration.UI_MODE_NIGHT_* value; for a mode other than "light" or "dark" it reads
 * the device-wide configuration from system resources, masked to its night bits.
 */
fun nightModeFlag(mode: String): Int = when (mode) {
    "light" -> Configuration.UI_MODE_NIGHT_NO
    "dark" -> Configuration.UI_MODE_NIGHT_YES
    else -> Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
}

fun AppBarLayout.keepExpansionState(savedStateHandle: SavedStateHandle) {
    // With no saved value the bar starts expanded.
    val expanded = savedStateHandle.get<Boolean>(APP_BAR_EXPANDED_STATE) ?: true
    addOnOffsetChangedListener { _, offset ->
        savedStateHandle[APP_BAR_EXPANDED_STATE] = offset == 0
    }
    // Applied without animation after the listener is attached, so the restored state is written
    // back too.
    setExpanded(expanded, false)
}

fun formatBytes(bytes: Long): String {
    // Negative input is clamped, so -5 prints "0 B".
    var size = bytes.coerceAtLeast(0).toDouble()
    var unit = 0
    // Example: 1536 divides once to 1.5 with unit 1, giving "1.5 KB"; 500 stays at unit 0 and
    // prints "500 B".
    while (size >= 1024.0 && unit < byteUnits.lastIndex) {
        size /= 1024.0
        unit += 1
    }
    // Bytes print as a whole number; larger units use one decimal, and Locale.ROOT keeps a dot as
    // the separator.
    return if (unit == 0) "${size.toLong()} ${byteUnits[unit]}" else "%.1f %s".format(Locale.ROOT, size, byteUnits[unit])
}

/**
 * Example: 2048 gives "2.0 KB/s".
 */
fun formatSpeed(bytesPerSecond: Long): String = "${formatBytes(bytesPerSecond)}/s"
