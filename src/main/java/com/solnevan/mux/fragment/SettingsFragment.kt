/*
 * Builds the settings screen. An outer fragment inflates a layout with an app bar and a status
 * header, places a preference list inside it, and keeps the header's version and instance-status
 * text in step with the manager's flows while the view is started. The nested preference fragment
 * turns off the default preference storage. It reads initial switch values once, synchronously,
 * from the DataStore, and writes changes back asynchronously on the manager's scope. Some switches
 * act on system state instead, such as the boot receiver's enabled state and the overlay and
 * battery settings. Those are re-checked on each resume, because the user may have changed them in
 * system settings.
 */
package com.solnevan.mux.fragment

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.solnevan.mux.R
import com.solnevan.mux.databinding.FragmentSettingsBinding
import com.solnevan.mux.muxManager
import com.solnevan.mux.service.BootReceiver
import com.solnevan.mux.utils.KEY_ALERT_NOTIFICATION
import com.solnevan.mux.utils.KEY_AUTO_START_INSTANCES
import com.solnevan.mux.utils.KEY_DARK_MODE
import com.solnevan.mux.utils.KEY_DEBUG_OUTPUT
import com.solnevan.mux.utils.KEY_FLOATING_WINDOW
import com.solnevan.mux.utils.KEY_PERSISTENT_NOTIFICATION
import com.solnevan.mux.utils.KEY_REQUEST_WAKE_LOCK
import com.solnevan.mux.utils.KEY_REQUEST_WIFI_LOCK
import com.solnevan.mux.utils.KEY_USE_SYSTEM_PROXY
import com.solnevan.mux.utils.dataStore
import com.solnevan.mux.utils.keepExpansionState
import com.solnevan.mux.utils.openUrl
import com.solnevan.mux.utils.setDarkMode

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

class SettingsFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws IllegalStateException if used outside the span from onCreateView to onDestroyView,
     * while _binding is null.
     */
    private val binding: FragmentSettingsBinding get() = checkNotNull(_binding)

    /**
     * Preference list embedded in the outer fragment's container. Its widgets are backed by
     * DataStore keys, the package manager or system settings, not by SharedPreferences.
     */
    class PreferenceFragment : PreferenceFragmentCompat() {

        // Registered as a field initializer so it happens during fragment construction, as the
        // result API requires. The result callback is empty, so the user's grant or denial is not
        // acted on here.
        private val notificationPermission =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

        // Runs again when the user returns from the system pages opened below, so the button
        // visibility and overlay warning reflect any change made there.
        override fun onResume() {
            super.onResume()
            checkOptimizationStatus()
            updateFloatingWindowSummary()
        }

        // Replaces the stock list dialog with a Material single-choice dialog for ListPreference
        // only. Every other preference type keeps the default dialog.
        override fun onDisplayPreferenceDialog(preference: Preference) {
            if (preference !is ListPreference) {
                super.onDisplayPreferenceDialog(preference)
                return
            }

            MaterialAlertDialogBuilder(requireContext())
                .setTitle(preference.title)
                .setSingleChoiceItems(
                    preference.entries,
                    preference.findIndexOfValue(preference.value)
                ) { dialog, which ->
                    val newValue = preference.entryValues[which].toString()
                    // callChangeListener runs the preference's change listener, such as
                    // dark_mode's. The value is stored only when that listener returns true, and
                    // the dialog is dismissed in either case.
                    if (preference.callChangeListener(newValue)) {
                        preference.value = newValue
                    }
                    dialog.dismiss()
                }
                .setNegativeButton("取消", null)
                .show()
        }

        // These three fields are assigned in onCreatePreferences, which runs during onCreate, so
        // they are set before onResume reads them.
        private lateinit var requestNoOptimization: Preference
        private lateinit var requestBackgroundData: Preference
        private lateinit var floatingWindow: SwitchPreferenceCompat

        // Hides the battery-optimization button once the app is exempt. Shows the background-data
        // button only while Data Saver blocks this app's background data.
        private fun checkOptimizationStatus() {
            val context = requireContext()
            val powerManager = context.getSystemService(PowerManager::class.java)
            val networkManager = context.getSystemService(ConnectivityManager::class.java)

            val noOptimization = powerManager.isIgnoringBatteryOptimizations(context.packageName)
            requestNoOptimization.isVisible = !noOptimization
            requestBackgroundData.isVisible =
                networkManager.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        }

        // Shows the warning text only when the switch is on but overlay permission is missing. If
        // the switch is off, a missing permission does not matter.
        private fun updateFloatingWindowSummary() {
            floatingWindow.summary =
                if (floatingWindow.isChecked && !Settings.canDrawOverlays(requireContext())) {
                    "未授予悬浮窗权限，悬浮窗不会显示。请关闭后重新开启以前往授权"
                } else {
                    "切到后台时显示悬浮窗，进一步提高后台存活率，点击可展开快捷管理面板"
                }
        }

        // checkNotNull fails fast if the key is missing from the XML. Returning true marks the
        // click as handled.
        private fun bindButton(key: CharSequence, cb: (p: Preference) -> Unit): Preference {
            return checkNotNull(findPreference<Preference>(key)).apply {
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    cb(it)
                    true
                }
            }
        }

        // A two-state preference toggles itself before the click listener runs, so cb sees the new
        // isChecked. The cast throws if the key does not name a switch.
        private fun bindSwitch(key: CharSequence, cb: (p: SwitchPreferenceCompat) -> Unit): SwitchPreferenceCompat {
            return (checkNotNull(findPreference<Preference>(key)) as SwitchPreferenceCompat).apply {
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    cb(it as SwitchPreferenceCompat)
                    true
                }
            }
        }

        // Binds a switch to a Boolean DataStore key, and inverted flips the stored meaning.
        // Example: bypass_system_proxy with KEY_USE_SYSTEM_PROXY, default false and inverted true;
        // with nothing stored, false != true shows the switch checked. Turning it off gives false
        // != true = true, which is saved as use-system-proxy.
        private fun bindDataSwitch(
            key: CharSequence,
            dataKey: Preferences.Key<Boolean>,
            defaultValue: Boolean,
            inverted: Boolean = false,
            onChanged: (SwitchPreferenceCompat) -> Unit = {}
        ): SwitchPreferenceCompat {
            return (checkNotNull(findPreference<Preference>(key)) as SwitchPreferenceCompat).apply {
                val context = requireContext().applicationContext
                // Blocks the calling thread until the first DataStore snapshot is read, so the
                // switch starts with the stored state.
                val data = runBlocking { context.dataStore.data.first() }[dataKey]
                isChecked = (data ?: defaultValue) != inverted
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    val value = this.isChecked != inverted
                    // Launched on the manager's scope rather than the fragment's, so the write is
                    // not cancelled if the screen closes. onChanged runs at once, without waiting
                    // for the write to finish.
                    context.muxManager.scope.launch {
                        context.dataStore.edit { it[dataKey] = value }
                    }
                    onChanged(this)
                    true
                }
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // The no-op store stops the switches and lists from persisting themselves. Their state
            // lives only in the widgets until the code below writes it to the DataStore.
            preferenceManager.preferenceDataStore =
                object : PreferenceDataStore() { // Disable preference store entirely
                    override fun putString(key: String?, value: String?) {}

                    override fun putBoolean(key: String?, value: Boolean) {}
                }
            // Must follow the data-store assignment so the inflated preferences attach to the
            // no-op store.
            setPreferencesFromResource(R.xml.preferences, rootKey)

            val context = requireActivity()
            val manager = context.muxManager
            // A single snapshot supplies the initial values for every preference set below.
            val data = runBlocking { context.dataStore.data.first() }

            // Appearance
            checkNotNull(findPreference<Preference>("dark_mode")).let {
                it as ListPreference

                // Falls back to "auto" when no mode has been stored.
                it.value = data[KEY_DARK_MODE] ?: "auto"
                it.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    newValue as String
                    it.value = newValue

                    // Blocks until the new mode is saved, then applies it.
                    runBlocking { context.dataStore.edit { settings -> settings[KEY_DARK_MODE] = newValue } }
                    context.setDarkMode(newValue)
                    true
                }
            }

            // Startup
            bindSwitch("auto_start_instances") {
                // Goes through the manager instead of writing the key directly. The switch shows
                // true when the key is unset.
                manager.setAutoStartInstances(it.isChecked)
            }.isChecked = data[KEY_AUTO_START_INSTANCES] ?: true

            // Start-on-boot has no stored key. Its state is whether BootReceiver is enabled, and
            // DONT_KILL_APP keeps the process alive while that changes.
            val bootReceiver = ComponentName(context, BootReceiver::class.java)
            bindSwitch("start_on_boot") {
                try {
                    context.packageManager.setComponentEnabledSetting(
                        bootReceiver,
                        if (it.isChecked) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                    )
                } catch (e: Exception) {
                    Toast.makeText(context, "设置失败: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
                // Re-reads the real component state, so the switch reverts if the change failed.
                it.isChecked =
                    context.packageManager.getComponentEnabledSetting(bootReceiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            }.isChecked =
                context.packageManager.getComponentEnabledSetting(bootReceiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

            // Advanced
            bindDataSwitch("bypass_system_proxy", KEY_USE_SYSTEM_PROXY, false, true)
            // Plain mapping: checked means debug output is on, and it defaults to off.
            bindDataSwitch("debug_output", KEY_DEBUG_OUTPUT, false)

            // Notification
            checkNotNull(findPreference<Preference>("persistent_notification")).let {
                it as SwitchPreferenceCompat

                it.isChecked = data[KEY_PERSISTENT_NOTIFICATION] ?: true
                // Turning the switch on is saved at once and requests notification permission.
                // Turning it off returns false, so the switch stays on until the user confirms in
                // the dialog, where it is unchecked by hand.
                it.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    if (newValue == true) {
                        setPersistentNotification(true).also { requestNotificationPermission() }
                        return@OnPreferenceChangeListener true
                    }
                    MaterialAlertDialogBuilder(context)
                        .setTitle("关闭常驻通知？")
                        .setMessage("关闭后，切换到其他应用时实例可能会被系统冻结，导致连接中断。\n\n如需隐藏通知，建议在系统通知设置中将「常驻通知」类别设为静默")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("仍然关闭") { _, _ ->
                            it.isChecked = false
                            setPersistentNotification(false)
                        }
                        .show()
                    false
                }
            }

            // The true value is saved even without overlay permission. The dialog then offers the
            // system overlay page, and onResume refreshes the summary when the user comes back.
            floatingWindow = bindDataSwitch("floating_window", KEY_FLOATING_WINDOW, false, false) {
                if (it.isChecked && !Settings.canDrawOverlays(context)) {
                    MaterialAlertDialogBuilder(context)
                        .setTitle("需要悬浮窗权限")
                        .setMessage("请在接下来的页面中允许 Demo Tunnel 显示在其他应用的上层")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("前往授权") { _, _ ->
                            try {
                                startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:${context.packageName}")
                                    )
                                )
                            } catch (e: ActivityNotFoundException) {
                                Toast.makeText(context, "您的设备不支持此功能", Toast.LENGTH_SHORT).show()
                            }
                        }
                        .show()
                }
                updateFloatingWindowSummary()
            }

            // Defaults to on. Permission is requested only when the user turns it on.
            bindDataSwitch("alert_notification", KEY_ALERT_NOTIFICATION, true, false) {
                if (it.isChecked) {
                    requestNotificationPermission()
                }
            }

            // Optimizations
            bindDataSwitch("request_wake_lock", KEY_REQUEST_WAKE_LOCK, false)
            // The wake-lock and Wi-Fi-lock switches both default to off and have no side effects
            // here.
            bindDataSwitch("request_wifi_lock", KEY_REQUEST_WIFI_LOCK, false)
            // Opens the system prompt to exempt this package from battery optimization. A toast is
            // shown if no activity handles the intent.
            requestNoOptimization = bindButton("request_no_optimization") {
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:${context.packageName}")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "您的设备不支持此功能", Toast.LENGTH_SHORT).show()
                }
            }
            // Opens the per-app Data Saver exemption page. This button is visible only while the
            // restriction is enabled.
            requestBackgroundData = bindButton("request_background_data") {
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                            Uri.parse("package:${context.packageName}")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "您的设备不支持此功能", Toast.LENGTH_SHORT).show()
                }
            }

            // Sets the visibility and summary once after binding. onResume repeats the same checks
            // later.
            checkOptimizationStatus()
            updateFloatingWindowSummary()

            // Others
            bindButton("open_website") {
                context.openUrl("https://www.demo-tunnel.example/")
            }
            checkNotNull(findPreference<Preference>("about")).title = "Demo Tunnel 1.0.0"
        }

        // Uses the application context and the manager's scope, so the write outlives the
        // confirmation dialog and the fragment.
        private fun setPersistentNotification(value: Boolean) {
            val context = requireContext().applicationContext
            context.muxManager.scope.launch {
                context.dataStore.edit { it[KEY_PERSISTENT_NOTIFICATION] = value }
            }
        }

        // The POST_NOTIFICATIONS runtime permission exists only from API 33. On older versions,
        // and when it is already granted, nothing is requested.
        private fun requestNotificationPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                    requireContext(),
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        // After recreation the child fragment manager restores the existing preference fragment.
        // Adding one only when none is present avoids stacking a duplicate.
        if (childFragmentManager.findFragmentById(R.id.settingsContainer) == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.settingsContainer, PreferenceFragment())
                .commit()
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view on the back stack, so the binding is dropped to avoid
        // holding the destroyed views.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps the app bar's expanded or collapsed state in this back stack entry, so it survives
        // navigating away and back.
        findNavController().currentBackStackEntry?.savedStateHandle?.let {
            binding.appBarLayout.keepExpansionState(it)
        }

        val context = requireContext()
        val manager = context.muxManager
        viewLifecycleOwner.lifecycleScope.launch {
            // The collectors run only while the view is started, and they restart after each stop
            // and start.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { manager.versionText.collect { binding.versionText.text = it } }
                launch {
                    // Examples: 2 running and 1 faulted shows both counts; 0 running with 3
                    // snapshots shows that all 3 are stopped; 0 snapshots shows that none have
                    // been added. The faulted count is shown only alongside running instances.
                    combine(manager.summary, manager.snapshots) { summary, snapshots -> summary to snapshots.size }
                        .collect { (summary, total) ->
                            binding.statusTitle.text = when {
                                summary.running > 0 && summary.faulted > 0 ->
                                    "${summary.running} 个实例运行中 · ${summary.faulted} 个异常"

                                summary.running > 0 ->
                                    "${summary.running} 个实例运行中"

                                total > 0 ->
                                    "共 $total 个实例，均未运行"

                                else ->
                                    "还没有添加实例"
                            }
                        }
                }
            }
        }
    }
}
