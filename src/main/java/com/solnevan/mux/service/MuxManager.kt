/*
 * Keeps the list of MuxInstance objects, loads them from InstanceStore once preferences have
 * arrived, and restarts the ones recorded for auto-start. Instances report back through the Host
 * callbacks, and each change is folded into one publish pass. That pass refreshes the snapshot and
 * summary flows, alert notifications, the foreground service and the keep-alive locks. The
 * collections and flags are plain fields, touched from coroutines in a main-thread scope and from
 * lifecycle callbacks. applyPreferences must complete settingsLoaded before initialize can load
 * instances.
 */
package com.solnevan.mux.service

import android.content.Context
import android.widget.Toast
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.solnevan.mux.model.InstanceSnapshot
import com.solnevan.mux.model.MuxConfigUtilities
import com.solnevan.mux.model.MuxInstanceConfig
import com.solnevan.mux.model.MuxInstanceState
import com.solnevan.mux.model.MuxLogEntry
import com.solnevan.mux.model.MuxLogLevel
import com.solnevan.mux.model.MuxLogMessage
import com.solnevan.mux.model.MuxNotificationLevel
import com.solnevan.mux.model.MuxSummary
import com.solnevan.mux.overlay.FloatingWindowController
import com.solnevan.mux.utils.KEY_ALERT_NOTIFICATION
import com.solnevan.mux.utils.KEY_AUTO_START_INSTANCE_IDS
import com.solnevan.mux.utils.KEY_AUTO_START_INSTANCES
import com.solnevan.mux.utils.KEY_DARK_MODE
import com.solnevan.mux.utils.KEY_DEBUG_OUTPUT
import com.solnevan.mux.utils.KEY_FLOATING_WINDOW
import com.solnevan.mux.utils.KEY_PERSISTENT_NOTIFICATION
import com.solnevan.mux.utils.KEY_REQUEST_WAKE_LOCK
import com.solnevan.mux.utils.KEY_REQUEST_WIFI_LOCK
import com.solnevan.mux.utils.KEY_USE_SYSTEM_PROXY
import com.solnevan.mux.utils.dataStore
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class MuxManager(context: Context) : MuxInstance.Host {
    private val app = context.applicationContext
    /**
     * SupervisorJob lets one failing child coroutine end without cancelling the others;
     * Main.immediate runs a launch at once when the caller is already on the main thread.
     */
    override val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    override val configClient = MuxConfigClient()
    override val processService = MuxProcessService(app)
    private val store = InstanceStore(app)
    private val keepAlive = KeepAliveLocks(app)
    private val alerts = AlertNotifier(app)
    /**
     * Although lazy, it is built during init by the start() call there.
     */
    val floatingWindow: FloatingWindowController by lazy { FloatingWindowController(app, this) }

    private val instances = mutableListOf<MuxInstance>()
    /**
     * Last state seen per instance, so that trackRunningInstance runs only on real state
     * transitions and not on every telemetry change.
     */
    private val lastStates = HashMap<UUID, MuxInstanceState>()
    /**
     * Ids counted as faulted at the last publish; alerts are shown only when an id enters this set
     * and cancelled when it leaves.
     */
    private val faultedIds = hashSetOf<UUID>()

    private val _snapshots = MutableStateFlow<List<InstanceSnapshot>>(emptyList())
    val snapshots: StateFlow<List<InstanceSnapshot>> = _snapshots
    private val _summary = MutableStateFlow(MuxSummary())
    val summary: StateFlow<MuxSummary> = _summary
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    private val _initialized = MutableStateFlow(false)
    val initialized: StateFlow<Boolean> = _initialized
    private val _settings = MutableStateFlow(MuxSettings())
    val settings: StateFlow<MuxSettings> = _settings
    private val _appForeground = MutableStateFlow(false)
    val appForeground: StateFlow<Boolean> = _appForeground
    /**
     * tryEmit never suspends: with 16 slots full and a slow collector, further messages are
     * dropped.
     */
    private val _messages = MutableSharedFlow<UiMessage>(extraBufferCapacity = 16)
    val messages: SharedFlow<UiMessage> = _messages
    private val _exitRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val exitRequests: SharedFlow<Unit> = _exitRequests
    /**
     * Counts exit() calls, starting at 0.
     */
    override var exitGeneration = 0L
        private set
    val versionText: Flow<String> = VersionPrefixFlow(processService.version)

    /**
     * Oldest entries are dropped once the size passes MAX_LOGS.
     */
    private val logBuffer = ArrayDeque<MuxLogEntry>()
    private val _logSources = linkedSetOf<String>()
    /**
     * Bumped on every log change so observers know to call logSnapshot again.
     */
    private val _logRevision = MutableStateFlow(0L)
    val logRevision: StateFlow<Long> = _logRevision
    val logSources: List<String> get() = _logSources.toList()
    private var nextLogId = 0L

    private var initializeJob: Job? = null
    private var publishPending = false
    /**
     * Completed by the first applyPreferences call; later complete calls have no effect.
     */
    private val settingsLoaded = CompletableDeferred<Unit>()
    /**
     * Stored ids are read from preferences only once; after that the in-memory set is kept and
     * written back.
     */
    private var autoStartIdsLoaded = false
    private var autoStartIds: MutableSet<String> = linkedSetOf()
    private var suppressRunningInstanceTracking = false
    /**
     * Permits one restore per start of the manager; exit() sets it again so a later
     * initialize(true) can restore once more.
     */
    private var restoreAllowed = true
    private var restoreRequested = false
    private var serviceRequested = false

    init {
        processService.loadVersion()
        // A read error yields empty preferences, so the defaults still apply and settingsLoaded
        // still completes.
        scope.launch { app.dataStore.data.catch { emit(emptyPreferences()) }.collect(::applyPreferences) }
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    _appForeground.value = true
                    // Background alerts are pointless once the app is visible, so all are cleared.
                    alerts.cancelAll()
                    updateBackgroundState()
                }
                Lifecycle.Event.ON_STOP -> _appForeground.value = false
                else -> Unit
            }
        })
        floatingWindow.start()
    }

    /**
     * Only the first call launches the load. A later call runs restoreInstances itself if loading
     * has finished; otherwise the running job does it. For example, initialize(true) followed
     * quickly by initialize(true) sets restoreRequested once, and the job performs the restore.
     */
    fun initialize(autoStart: Boolean) {
        if (autoStart && restoreAllowed) {
            restoreAllowed = false
            restoreRequested = true
        }
        if (initializeJob != null) {
            if (_initialized.value) restoreInstances()
            return
        }
        initializeJob = scope.launch {
            _busy.value = true
            try {
                settingsLoaded.await()
                instances += store.load().map { MuxInstance(it, this@MuxManager) }
            } catch (e: Exception) {
                // Cancellation is rethrown so the job ends instead of being reported as a read
                // failure.
                if (e is CancellationException) throw e
                notify("读取本地配置失败", e.message ?: e.javaClass.simpleName, MuxNotificationLevel.Error)
            } finally {
                _busy.value = false
            }
            // Runs even when loading failed, in which case there are no instances to start.
            restoreInstances()
            publish()
            _initialized.value = true
            updateBackgroundState()
        }
    }

    /**
     * Consumes the pending request even when auto-start is off. Stale ids are pruned and saved.
     * For example, saved ids {a, x} with instances {a, b} save {a} and start only a.
     */
    private fun restoreInstances() {
        if (!restoreRequested) return
        restoreRequested = false
        if (!_settings.value.autoStartInstances) return
        val validIds = instances.map { it.id.toString() }.toSet()
        val shouldStart = LinkedHashSet(autoStartIds)
        if (autoStartIds.retainAll(validIds)) saveAutoStartIds()
        // UNDISPATCHED starts each tryAutoStart in the current thread up to its first suspension.
        instances.filter { it.id.toString() in shouldStart }.forEach { instance ->
            scope.launch(start = CoroutineStart.UNDISPATCHED) { instance.tryAutoStart() }
        }
    }

    /**
     * Returns null on success or a message for the user. The address and port are checked before
     * any network fetch.
     */
    suspend fun add(accessCode: String, password: String, listenAddressInput: String, basePortInput: String): String? {
        val listenAddress = MuxConfigUtilities.parseListenAddress(listenAddressInput)
            ?: return "本地监听地址必须是有效的 IP 地址"
        val basePort = when (val port = MuxConfigUtilities.parseBasePort(basePortInput)) {
            MuxConfigUtilities.PortInput.Invalid -> return "端口必须在 1 到 65535 之间"
            is MuxConfigUtilities.PortInput.Valid -> port.port
        }
        _busy.value = true
        return try {
            val fetched = configClient.fetch(accessCode.trim(), password)
            // A matching access code, compared ignoring case, updates that instance instead. This
            // skips the port check and ignores the entered address and port.
            instances.firstOrNull {
                it.config.accessCode.equals(fetched.accessCode, ignoreCase = true)
            }?.let { instance ->
                return if (instance.applyFetchedConfiguration(fetched, password)) null
                else instance.statusDetail.ifBlank { "无法更新已有实例 ${instance.name}" }
            }
            MuxConfigUtilities.validateConfiguredPorts(fetched.configuration, basePort)?.let { return it }
            val config = MuxInstanceConfig(
                accessCode = fetched.accessCode,
                password = password,
                name = fetched.name,
                configuration = fetched.configuration,
                listenAddress = listenAddress,
                basePortOverride = basePort
            )
            // Stored before being added in memory, so a failed write leaves no in-memory instance
            // and returns the error text.
            store.upsert(config)
            instances += MuxInstance(config, this)
            schedulePublish()
            log(config.name, MuxLogMessage(MuxLogLevel.Info, "config_added", "已获取并保存实例配置"))
            notify("${config.name} 已添加", "", MuxNotificationLevel.Success)
            null
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            "获取配置失败：${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Also runs on the early returns inside try, so busy never stays set.
            _busy.value = false
        }
    }

    fun find(id: UUID): MuxInstance? = instances.firstOrNull { it.id == id }
    fun toggle(id: UUID) {
        // Unlike refresh, remove and edit, toggle is not gated on isCardEnabled; runCatching
        // discards any exception.
        find(id)?.let { instance -> scope.launch { runCatching { instance.toggle() } } }
    }
    fun refresh(id: UUID) {
        find(id)?.takeIf { it.isCardEnabled }?.let { instance -> scope.launch { runCatching { instance.refresh(true) } } }
    }
    fun remove(id: UUID) {
        find(id)?.takeIf { it.isCardEnabled }?.let { instance ->
            scope.launch { runCatching { instance.remove() } }
        }
    }
    fun edit(id: UUID, name: String, listenAddress: String, basePortOverride: Int?) {
        find(id)?.takeIf { it.isCardEnabled }?.let { instance ->
            scope.launch { runCatching { instance.saveEdit(name, listenAddress, basePortOverride) } }
        }
    }

    /**
     * Bumps the generation, signals listeners and stops all instances in parallel.
     */
    fun exit() {
        exitGeneration += 1
        _exitRequests.tryEmit(Unit)
        scope.launch {
            // Keep the auto-start ids unchanged while the instances are stopped for exit.
            suppressRunningInstanceTracking = true
            try {
                // Iterates over a copy, so instances removed meanwhile do not disturb the loop.
                instances.toList().map { instance -> scope.launch { instance.stopIfRunning() } }.joinAll()
            } finally {
                suppressRunningInstanceTracking = false
                restoreAllowed = true
            }
        }
    }

    /**
     * Enabling seeds the ids from the instances running now; disabling leaves the set empty. The
     * flag and the ids are written in one edit.
     */
    fun setAutoStartInstances(value: Boolean) {
        _settings.update { it.copy(autoStartInstances = value) }
        autoStartIds.clear()
        if (value) autoStartIds += instances.filter { it.state == MuxInstanceState.Running }.map { it.id.toString() }
        // Copied so that later changes to autoStartIds cannot leak into the pending write.
        val snapshot = autoStartIds.toSet()
        scope.launch {
            app.dataStore.edit { preferences ->
                preferences[KEY_AUTO_START_INSTANCES] = value
                preferences[KEY_AUTO_START_INSTANCE_IDS] = snapshot
            }
        }
    }

    fun logSnapshot(source: String? = null): List<MuxLogEntry> =
        if (source == null) logBuffer.toList() else logBuffer.filter { it.source == source }

    fun clearLogs() {
        logBuffer.clear()
        _logSources.clear()
        _logRevision.value += 1
    }

    fun onServiceCreated() { serviceRequested = true }
    fun onServiceDestroyed() { serviceRequested = false }

    override fun log(instance: MuxInstance, message: MuxLogMessage) = log(instance.name, message)
    /**
     * Ids start at 1 because of the pre-increment.
     */
    private fun log(source: String, entry: MuxLogMessage) {
        _logSources.add(source)
        logBuffer += MuxLogEntry.create(++nextLogId, source, entry)
        while (logBuffer.size > MAX_LOGS) logBuffer.removeFirst()
        _logRevision.value += 1
    }

    /**
     * Routing: UI collectors get a message; otherwise a visible floating window shows a toast;
     * otherwise only errors raise a notification, and only when alertNotification is on. A success
     * with no UI and no window is dropped.
     */
    override fun notify(title: String, message: String, level: MuxNotificationLevel) {
        if (_messages.subscriptionCount.value > 0) {
            _messages.tryEmit(UiMessage(title, message, level))
        } else {
            if (floatingWindow.isShowing) {
                Toast.makeText(app, "$title：$message", Toast.LENGTH_SHORT).show()
                return
            }
            if (level == MuxNotificationLevel.Error && _settings.value.alertNotification) {
                alerts.showMessage(title, message)
            }
        }
    }

    override suspend fun save(config: MuxInstanceConfig) {
        store.upsert(config)
    }

    /**
     * The store entry is deleted first; if that throws, the instance stays listed.
     */
    override suspend fun remove(instance: MuxInstance) {
        store.delete(instance.id)
        instances -= instance
        lastStates.remove(instance.id)
        schedulePublish()
        log(instance.name, MuxLogMessage(MuxLogLevel.Info, "instance_removed", "已移除实例"))
    }

    /**
     * Every change schedules a publish, but auto-start tracking runs only when the state differs
     * from the last one seen.
     */
    override fun onChanged(instance: MuxInstance) {
        if (lastStates[instance.id] != instance.state) {
            lastStates[instance.id] = instance.state
            trackRunningInstance(instance)
        }
        schedulePublish()
    }

    private fun trackRunningInstance(instance: MuxInstance) {
        // During exit, stopping instances must not erase their ids; with auto-start off, nothing
        // is tracked.
        if (suppressRunningInstanceTracking || !_settings.value.autoStartInstances) return
        val id = instance.id.toString()
        val changed = when (instance.state) {
            MuxInstanceState.Running -> autoStartIds.add(id)
            // Starting is transient, so the set stays unchanged until the outcome is known.
            MuxInstanceState.Starting -> false
            // An instance killed by the system keeps its auto-start entry; other errors drop it.
            MuxInstanceState.Error -> !instance.killedBySystem && autoStartIds.remove(id)
            MuxInstanceState.Stopping,
            MuxInstanceState.Stopped -> autoStartIds.remove(id)
        }
        if (changed) saveAutoStartIds()
    }

    /**
     * Snapshot first so the launched write sees the set as it was at this call.
     */
    private fun saveAutoStartIds() {
        val snapshot = autoStartIds.toSet()
        scope.launch { app.dataStore.edit { it[KEY_AUTO_START_INSTANCE_IDS] = snapshot } }
    }

    /**
     * Missing keys fall back to the defaults listed here, e.g. auto-start on and system proxy off.
     */
    internal fun applyPreferences(preferences: Preferences) {
        val next = MuxSettings(
            darkMode = preferences[KEY_DARK_MODE] ?: "auto",
            autoStartInstances = preferences[KEY_AUTO_START_INSTANCES] ?: true,
            useSystemProxy = preferences[KEY_USE_SYSTEM_PROXY] ?: false,
            debugOutput = preferences[KEY_DEBUG_OUTPUT] ?: false,
            persistentNotification = preferences[KEY_PERSISTENT_NOTIFICATION] ?: true,
            floatingWindow = preferences[KEY_FLOATING_WINDOW] ?: false,
            alertNotification = preferences[KEY_ALERT_NOTIFICATION] ?: true,
            requestWakeLock = preferences[KEY_REQUEST_WAKE_LOCK] ?: false,
            requestWifiLock = preferences[KEY_REQUEST_WIFI_LOCK] ?: false
        )
        if (!autoStartIdsLoaded) {
            autoStartIdsLoaded = true
            // With auto-start off, saved ids are ignored and the set starts empty.
            autoStartIds = if (next.autoStartInstances) {
                preferences[KEY_AUTO_START_INSTANCE_IDS]?.toMutableSet() ?: linkedSetOf()
            } else {
                linkedSetOf()
            }
        }
        _settings.value = next
        configClient.useSystemProxy = next.useSystemProxy
        processService.debugOutput = next.debugOutput
        settingsLoaded.complete(Unit)
        updateBackgroundState()
    }

    /**
     * Coalesces: only one publish is queued at a time. Dispatchers.Main always posts instead of
     * running at once, so several onChanged calls in one main-thread pass produce a single
     * publish.
     */
    private fun schedulePublish() {
        if (publishPending) return
        publishPending = true
        scope.launch(Dispatchers.Main) {
            publishPending = false
            publish()
        }
    }

    /**
     * Each instance is snapshotted once, and the summary, alerts and background state are all
     * derived from that same list.
     */
    private fun publish() {
        val snapshot = instances.map { it.snapshot() }
        _summary.value = MuxSummary(
            snapshot.count { it.state == MuxInstanceState.Running },
            snapshot.count { it.isActive },
            snapshot.count { it.isFaulted },
            snapshot.sumOf { it.telemetry.bytesUp },
            snapshot.sumOf { it.telemetry.bytesDown },
            snapshot.sumOf { it.speedUp },
            snapshot.sumOf { it.speedDown },
            snapshot.sumOf { it.telemetry.activeConnections }
        )
        _snapshots.value = snapshot
        updateAlerts(snapshot)
        updateBackgroundState()
    }

    private fun updateAlerts(snapshot: List<InstanceSnapshot>) {
        val existingIds = snapshot.mapTo(hashSetOf()) { it.id }
        // Ids of removed instances are dropped and their alerts cancelled.
        faultedIds.filterNot(existingIds::contains).forEach { id ->
            faultedIds.remove(id)
            alerts.cancel(id)
        }
        snapshot.forEach { item ->
            if (item.isFaulted) {
                // An alert is shown only on the transition into faulted and only while the app is
                // in the background. An instance that stays faulted does not alert again.
                if (faultedIds.add(item.id) && !_appForeground.value && _settings.value.alertNotification) {
                    alerts.showInstance(item)
                }
            } else if (faultedIds.remove(item.id)) {
                alerts.cancel(item.id)
            }
        }
    }

    /**
     * The foreground service is started at most once while serviceRequested is set;
     * onServiceDestroyed clears it so a later call can start it again. The locks are re-evaluated
     * on every call.
     */
    private fun updateBackgroundState() {
        val settings = _settings.value
        val active = _summary.value.active > 0
        if (
            active &&
            settings.persistentNotification &&
            _initialized.value &&
            !serviceRequested
        ) {
            serviceRequested = true
            try {
                MuxService.start(app)
            } catch (e: Exception) {
                // Cleared so the next call retries the start.
                serviceRequested = false
                log("Android", MuxLogMessage(MuxLogLevel.Warning, "service_start_failed", "无法启动前台服务：${e.message}"))
            }
        }
        // Each lock is held only while at least one instance is active and its setting is on.
        keepAlive.update(
            active && settings.requestWakeLock,
            active && settings.requestWifiLock
        )
    }

    companion object {
        /**
         * Upper bound on logBuffer entries shared by all sources.
         */
        private const val MAX_LOGS = 4096
    }
}
