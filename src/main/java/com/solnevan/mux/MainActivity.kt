/*
 * Hosts the app's single screen: it applies the stored dark-mode setting before inflating the
 * layout, asks for notification permission on a fresh launch, and keeps the bottom navigation bar
 * and the NavController in step in both directions. It also collects the shared MuxManager's
 * message flow, showing each message as a snackbar, and its exit flow, which closes the task.
 */
package com.solnevan.mux

import android.Manifest
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.snackbar.Snackbar
import com.solnevan.mux.databinding.ActivityMainBinding
import com.solnevan.mux.model.MuxNotificationLevel
import com.solnevan.mux.service.UiMessage
import com.solnevan.mux.utils.KEY_DARK_MODE
import com.solnevan.mux.utils.dataStore
import com.solnevan.mux.utils.setDarkMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API levels below S, this overlays the NoDynamic style onto the theme before any
        // layout is inflated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) theme.applyStyle(R.style.Theme_SakuraMux_NoDynamic, true)

        // Blocks the main thread on the first DataStore read so the mode is applied before
        // setContentView; a missing key falls back to "auto".
        val initialDarkMode = runBlocking { dataStore.data.first()[KEY_DARK_MODE] } ?: "auto"
        setDarkMode(initialDarkMode)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The null check limits the permission prompt to a fresh launch, not a recreation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
        }

        // NavController setup
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        val navController = navHostFragment.navController
        
        // Sync selected item when navigating via controller (e.g. from fragment to fragment)
        navController.addOnDestinationChangedListener { _, destination, _ ->
            if (destination.id != binding.navBar.selectedItemId) {
                // Only select destinations that have a menu item
                if (binding.navBar.menu.findItem(destination.id) != null) {
                    // Setting selectedItemId fires the item listener below, which then sees that
                    // currentDestination already matches and skips navigating.
                    binding.navBar.selectedItemId = destination.id
                }
            }
        }
        
        // BottomNav setup
        binding.navBar.setOnItemSelectedListener { item ->
            if (navController.currentDestination?.id != item.itemId) {
                // Pops back to the start destination while saving state, and restores any saved
                // state for the target, so each tab keeps its own back stack without duplicate
                // copies.
                val builder = androidx.navigation.NavOptions.Builder()
                    .setLaunchSingleTop(true)
                    .setRestoreState(true)
                    .setPopUpTo(navController.graph.startDestinationId, false, true)
                
                navController.navigate(item.itemId, null, builder.build())
            }
            // Returning true keeps the item shown as selected even when no navigation was needed.
            true
        }

        muxManager.apply {
            initialize(true)

            lifecycleScope.launch {
                // Messages are collected only while the activity is at least STARTED, and
                // collection resumes each time it is started again.
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    messages.collect(::showMessage)
                }
            }
            lifecycleScope.launch {
                // Unlike messages, exit requests are collected for the whole lifecycleScope, not
                // just while started.
                exitRequests.collect {
                    finishAndRemoveTask()
                }
            }
        }
    }

    private fun showMessage(message: UiMessage) {
        val text = SpannableStringBuilder().apply {
            // Only the title carries the bold span; the body is appended after it unstyled.
            append(message.title, StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            if (message.message.isNotBlank()) {
                append('\n').append(message.message)
            }
        }
        val snackbar = Snackbar.make(
            binding.root,
            text,
            if (message.level == MuxNotificationLevel.Error) {
                Snackbar.LENGTH_LONG
            } else {
                Snackbar.LENGTH_SHORT
            }
        )
        // Allows a title plus a multi-line body without truncating at the default limit.
        snackbar.setTextMaxLines(4)
        // 检查 FAB 是否存在且可见
        val fab = findViewById<View>(R.id.addFab)
        // isShown requires the view and all of its ancestors to be visible, so a hidden FAB falls
        // back to the nav bar.
        if (fab?.takeIf { it.isShown } != null) {
            snackbar.anchorView = fab
        } else {
            // 如果 FAB 不存在，使用默认的 anchor（底部导航栏）
            snackbar.anchorView = binding.navBar
        }
        snackbar.show()
    }
}
