/*
 * Robolectric tests that launch MainActivity from the launcher through AppTest. They cover tab
 * navigation, keeping a tab's state across switches, applying a saved dark mode at start, and
 * showing manager messages as snackbars. Navigation and manager work finish on the main looper, so
 * every check waits with waitUntil instead of asserting at once.
 */
package com.solnevan.mux

import android.app.UiModeManager
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solnevan.mux.StandIns.waitUntil
import com.solnevan.mux.fragment.InstancesFragment
import com.solnevan.mux.fragment.LogFragment
import com.solnevan.mux.fragment.SettingsFragment
import com.solnevan.mux.model.MuxNotificationLevel
import com.solnevan.mux.utils.KEY_DARK_MODE
import com.solnevan.mux.utils.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

class MainActivityTest : AppTest() {
    @Test
    fun launcherStartsTheAppAndEachTabOpensItsFragment() {
        val activity = launch()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        val navBar = activity.findViewById<BottomNavigationView>(R.id.nav_bar)!!
        // The start destination is the instances fragment; the check waits because navigation
        // finishes on the looper.
        waitUntil { host.childFragmentManager.primaryNavigationFragment is InstancesFragment }
        navBar.selectedItemId = R.id.logFragment
        waitUntil { host.childFragmentManager.primaryNavigationFragment is LogFragment }
        navBar.selectedItemId = R.id.settingsFragment
        waitUntil { host.childFragmentManager.primaryNavigationFragment is SettingsFragment }
        navBar.selectedItemId = R.id.instancesFragment
        waitUntil { host.childFragmentManager.primaryNavigationFragment is InstancesFragment }
    }

    @Test
    fun tabsKeepTheirStateWhenSwitchedAwayAndBack() {
        val activity = launch()
        // The named instance gives the log filter a source it can offer.
        addEchoInstance("TAB", name = "标签")
        fun filterTitle(fragment: LogFragment) =
            fragment.requireView().findViewById<MaterialToolbar>(R.id.topAppBar)!!.menu.findItem(R.id.logFilter).title.toString()
        val logs = openTab<LogFragment>(activity, R.id.logFragment)
        // Opening the filter action shows a popup, which Robolectric records as the latest one.
        logs.requireView().findViewById<MaterialToolbar>(R.id.topAppBar)!!.menu.performIdentifierAction(R.id.logFilter, 0)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Clicks the menu item with id 1; the assertion below expects it to be the source named
        // after the instance.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(1))
        // Switching away and then back checks that the chosen filter outlives the tab change.
        openTab<SettingsFragment>(activity, R.id.settingsFragment)
        assertEquals("按日志来源过滤 (当前: 标签)", filterTitle(openTab(activity, R.id.logFragment)))
    }

    @Test
    fun savedDarkModeIsAppliedAtStart() {
        // Written before launch, so the preference is in place when the app starts.
        runBlocking { app.dataStore.edit { it[KEY_DARK_MODE] = "dark" } }
        launch()
        // The saved "dark" value must reach the UiModeManager as the application night mode.
        assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(app.getSystemService(UiModeManager::class.java)).applicationNightMode)
    }

    @Test
    fun managerMessagesShowAsSnackbars() {
        val activity = launch()
        // Lets the activity settle before the message is sent.
        StandIns.idle(200)
        manager.notify("测试标题", "测试内容", MuxNotificationLevel.Error)
        waitUntil {
            val text = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            // The snackbar shows the title and content joined by a newline.
            text?.text?.toString() == "测试标题\n测试内容"
        }
    }
}
