/*
 * Exercises the settings tab: a status card, plus preferences hosted in a PreferenceFragmentCompat
 * inside settingsContainer. Each test opens the tab and clicks a preference. It then checks where
 * the choice lands: the widget, the DataStore value read through stored(), and the manager or
 * system service that acts on it. Dialog buttons are pressed through click(), which idles
 * afterwards so posted handlers run before assertions. System state such as overlay permission,
 * battery optimisation and background-data restriction is set on Robolectric shadows before
 * open(), so the screen sees it from the start.
 */
package com.solnevan.mux.fragment

import android.app.UiModeManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.solnevan.mux.AppTest
import com.solnevan.mux.MainActivity
import com.solnevan.mux.R
import com.solnevan.mux.StandIns
import com.solnevan.mux.StandIns.waitUntil
import com.solnevan.mux.model.MuxInstanceState
import com.solnevan.mux.service.BootReceiver
import com.solnevan.mux.utils.KEY_PERSISTENT_NOTIFICATION
import com.solnevan.mux.utils.KEY_USE_SYSTEM_PROXY
import com.solnevan.mux.utils.dataStore
import java.net.Socket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings

class SettingsFragmentTest : AppTest() {
    /**
     * Both this and fragment are assigned by open(), which every test calls first.
     */
    private lateinit var activity: MainActivity
    private lateinit var fragment: SettingsFragment

    private fun open() {
        activity = launch()
        fragment = openTab(activity, R.id.settingsFragment)
    }

    private fun preference(key: String): Preference {
        // Preferences live in a nested fragment rather than in SettingsFragment itself. The !!
        // fails the test on an unknown key.
        val preferences = fragment.childFragmentManager.findFragmentById(R.id.settingsContainer) as PreferenceFragmentCompat
        return preferences.findPreference(key)!!
    }

    private fun switch(key: String) = preference(key) as SwitchPreferenceCompat

    /**
     * Reads the current DataStore preferences synchronously on the test thread.
     */
    private fun stored() = runBlocking { app.dataStore.data.first() }

    private fun click(dialog: AlertDialog, button: Int) {
        // The idle afterwards lets work posted by the button's listener finish before the caller
        // asserts.
        dialog.getButton(button).performClick()
        StandIns.idle(100)
    }

    /** The activities started so far, MainActivity's own permission request among them. */
    private fun startedActivities() = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    /**
     * The status card's title, which summarises how many instances exist, are running and are
     * faulted.
     */
    private fun statusTitle() = fragment.requireView().findViewById<TextView>(R.id.statusTitle)!!.text.toString()

    @Test
    fun statusCardFollowsTheInstancesAndShowsTheProgramVersion() {
        open()
        // With no instances, the title shows the empty message.
        waitUntil { statusTitle() == "还没有添加实例" }
        assertEquals("版本 1.0.0 / 0.1.0-stand-in", fragment.requireView().findViewById<TextView>(R.id.versionText)!!.text)
        val port = StandIns.freePort()
        val instance = addEchoInstance("CARD", port)
        // One instance added but not started is counted as not running.
        waitUntil { statusTitle() == "共 1 个实例，均未运行" }
        // A server that refuses connections makes the running instance report a connection fault.
        StandIns.setConfigs(JSONObject().put("CARD", StandIns.config("127.0.0.1", StandIns.freePort(), 0)))
        // Waiting for isCardEnabled before toggling lets the refresh settle, so that the start
        // uses the refusing server's port.
        manager.refresh(instance.id)
        waitUntil { snapshot(instance.id)!!.isCardEnabled }
        manager.toggle(instance.id)
        waitUntil { statusTitle() == "1 个实例运行中" }
        // A connection to the local port makes the instance try the refusing server, so the title
        // gains a count of one fault.
        Socket("127.0.0.1", port).close()
        waitUntil { statusTitle() == "1 个实例运行中 · 1 个异常" }
    }

    @Test
    fun darkModeChoiceAppliesAtOnceAndIsStored() {
        open()
        preference("dark_mode").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 2 of the dark-mode list stores "dark" and applies night mode through UiModeManager
        // without a restart.
        shadowOf(dialog.listView).performItemClick(2)
        assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(app.getSystemService(UiModeManager::class.java)).applicationNightMode)
        assertEquals("dark", stored()[com.solnevan.mux.utils.KEY_DARK_MODE])
    }

    @Test
    fun switchesStoreTheirKeysAndReachTheCodeThatReadsThem() {
        open()
        // Bypass is the inverse of using the system proxy: on when nothing is stored.
        assertTrue(switch("bypass_system_proxy").isChecked)
        // Turning bypass off stores use-system-proxy as true and switches the config client to the
        // system proxy.
        switch("bypass_system_proxy").performClick()
        waitUntil { manager.configClient.useSystemProxy }
        assertEquals(true, stored()[KEY_USE_SYSTEM_PROXY])

        // Each click flips one switch. The expected end state (debug, wake lock and Wi-Fi lock on,
        // auto-start off) shows that auto-start starts on and the other three start off.
        switch("debug_output").performClick()
        switch("auto_start_instances").performClick()
        switch("request_wake_lock").performClick()
        switch("request_wifi_lock").performClick()
        waitUntil { manager.settings.value.run { requestWakeLock && requestWifiLock && !autoStartInstances && debugOutput } }
        val instance = startEchoInstance("EFFECT")
        // The running map is read under the process service's lock.
        val process = synchronized(manager.processService.lock) { manager.processService.running[instance.id]!!.process }
        // The debug setting reaches the instance program as a --debug argument.
        assertTrue(process.info().arguments().get().contains("--debug"))
        // While the instance runs, one wake lock is held and one Wi-Fi lock is active. Stopping it
        // releases both.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(1, shadowOf(app.getSystemService(WifiManager::class.java)).activeLockCount)
        manager.toggle(instance.id)
        waitForState(instance.id, MuxInstanceState.Stopped)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(0, shadowOf(app.getSystemService(WifiManager::class.java)).activeLockCount)

        // Alert notification starts on, so one click turns it off.
        switch("alert_notification").performClick()
        waitUntil { !manager.settings.value.alertNotification }
    }

    @Test
    fun persistentNotificationTurnsOffOnlyAfterConfirming() {
        open()
        // Turning persistent notification off asks for confirmation first. Cancel leaves the
        // switch on, and confirm turns it off and stores false.
        switch("persistent_notification").performClick()
        click(ShadowDialog.getLatestDialog() as AlertDialog, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(switch("persistent_notification").isChecked)
        switch("persistent_notification").performClick()
        click(ShadowDialog.getLatestDialog() as AlertDialog, AlertDialog.BUTTON_POSITIVE)
        assertFalse(switch("persistent_notification").isChecked)
        waitUntil { !manager.settings.value.persistentNotification }
        assertEquals(false, stored()[KEY_PERSISTENT_NOTIFICATION])
    }

    @Test
    fun floatingWindowWithoutPermissionPromptsForIt() {
        // Overlay permission is denied before the screen opens.
        ShadowSettings.setCanDrawOverlays(false)
        open()
        switch("floating_window").performClick()
        // Confirming sends the user to the overlay-permission settings, the summary notes the
        // missing permission, and the setting is still stored as on.
        click(ShadowDialog.getLatestDialog() as AlertDialog, AlertDialog.BUTTON_POSITIVE)
        assertTrue(startedActivities().any { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION })
        assertTrue(switch("floating_window").summary!!.startsWith("未授予悬浮窗权限"))
        waitUntil { manager.settings.value.floatingWindow }
    }

    @Test
    fun startOnBootEnablesAndDisablesTheBootReceiver() {
        open()
        val receiver = ComponentName(app, BootReceiver::class.java)
        // The switch toggles the BootReceiver component between enabled and disabled in the
        // package manager.
        switch("start_on_boot").performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(receiver))
        assertTrue(switch("start_on_boot").isChecked)
        switch("start_on_boot").performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(receiver))
    }

    @Test
    fun restrictionButtonsShowOnlyWhileRestrictedAndTheWebsiteOpens() {
        // Battery optimisation is already ignored, so its button stays hidden. Background
        // restriction is enabled, so the background-data button shows.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.getSystemService(ConnectivityManager::class.java))
            .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        open()
        assertFalse(preference("request_no_optimization").isVisible)
        assertTrue(preference("request_background_data").isVisible)
        // The website preference starts an ACTION_VIEW intent for the site's address.
        preference("open_website").performClick()
        assertTrue(startedActivities().any { it.action == Intent.ACTION_VIEW && it.dataString == "https://www.demo-tunnel.example/" })
    }
}
