/*
 * Runs one mux instance and tracks its state. It keeps the saved config and starts and stops the
 * process through the host's process service. It turns that process's telemetry, log and exit
 * callbacks into state, status text and transfer speeds. Effects leave only through Host: the
 * setters for state, statusDetail and the removing and saving flags call onChanged, logging goes
 * to log, and persistence and removal go to save and remove. Process callbacks carry a generation
 * number and run later on the host scope, so reports from a replaced process are dropped. Refresh
 * and edit both keep the previous config, stop when needed, save, and restart only if the host's
 * exit generation has not moved.
 */
package com.solnevan.mux.service

import android.os.SystemClock
import com.solnevan.mux.model.FetchedMuxConfiguration
import com.solnevan.mux.model.InstanceSnapshot
import com.solnevan.mux.model.MuxConfigUtilities
import com.solnevan.mux.model.MuxInstanceConfig
import com.solnevan.mux.model.MuxInstanceState
import com.solnevan.mux.model.MuxLogLevel
import com.solnevan.mux.model.MuxLogMessage
import com.solnevan.mux.model.MuxNotificationLevel
import com.solnevan.mux.model.MuxProcessExit
import com.solnevan.mux.model.MuxTelemetry
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MuxInstance(
    config: MuxInstanceConfig,
    internal val host: Host
) {
    /**
     * The owner's side of the contract. exitGeneration is read before a stop and compared after
     * it, so a change by the owner cancels the restart that refresh, saveEdit or
     * scheduleRestartAfterKill would otherwise perform.
     */
    interface Host {
        val scope: CoroutineScope
        val configClient: MuxConfigClient
        val processService: MuxProcessService
        val exitGeneration: Long

        fun onChanged(instance: MuxInstance)
        fun log(instance: MuxInstance, message: MuxLogMessage)
        fun notify(title: String, message: String, level: MuxNotificationLevel)
        suspend fun save(config: MuxInstanceConfig)
        suspend fun remove(instance: MuxInstance)
    }

    var config = config
        private set
    /**
     * Every assignment notifies the host, even if the value is the same, so repeated writes each
     * cause an onChanged call.
     */
    var state = MuxInstanceState.Stopped
        private set(value) {
            field = value
            changed()
        }
    var statusDetail = ""
        private set(value) {
            field = value
            changed()
        }

    val id get() = config.id
    val name get() = config.name
    val endpoint get() = MuxConfigUtilities.formatEndpoint(config.listenAddress, config.effectiveBasePort)
    /**
     * False while removing, saving, Starting or Stopping. For example, during a refresh's network
     * fetch isSaving is true, so toggle returns without acting and applyFetchedConfiguration warns
     * and returns false.
     */
    val isCardEnabled get() = !isRemoving && !isSaving && state != MuxInstanceState.Starting && state != MuxInstanceState.Stopping

    private var telemetry = MuxTelemetry()
    private var speedUp = 0L
    private var speedDown = 0L
    private var lastTelemetryAt = 0L
    private var hasConnectionError = false
    private var isRemoving = false
        set(value) {
            field = value
            changed()
        }
    private var isSaving = false
        set(value) {
            field = value
            changed()
        }
    // Set when the last abnormal exit was caused by a signal; cleared on start
    var killedBySystem = false
        private set

    /**
     * Offsets are counted by exact mode string, so an offset whose mode is neither "tcp" nor "udp"
     * appears in neither count.
     */
    fun snapshot() = InstanceSnapshot(
        id, name, config.accessCode, config.configuration.serverAddress, endpoint,
        config.configuration.offsets.count { it.mode == "tcp" },
        config.configuration.offsets.count { it.mode == "udp" },
        state, statusDetail, hasConnectionError, isCardEnabled,
        telemetry, speedUp, speedDown
    )

    /**
     * Running leads to stop, and any other enabled state (Stopped or Error) leads to start.
     */
    suspend fun toggle() {
        if (!isCardEnabled) return
        if (state == MuxInstanceState.Running) {
            stop()
        } else {
            start()
        }
    }

    suspend fun tryAutoStart() {
        if (state != MuxInstanceState.Stopped && state != MuxInstanceState.Error) return
        start()
    }

    /**
     * Returns true without touching the service when already Stopped or Error. Otherwise it is
     * true only if stop reached Stopped, because a failed stop puts the state back to Running.
     */
    suspend fun stopIfRunning(): Boolean {
        if (state == MuxInstanceState.Stopped || state == MuxInstanceState.Error) return true
        stop()
        return state == MuxInstanceState.Stopped
    }

    suspend fun refresh(showError: Boolean): Boolean {
        return refresh(showError, null, null)
    }

    suspend fun applyFetchedConfiguration(fetched: FetchedMuxConfiguration, password: String?): Boolean {
        if (!isCardEnabled) {
            host.notify("$name 无法更新", "实例当前正忙", MuxNotificationLevel.Warning)
            return false
        }
        return refresh(true, fetched, password)
    }

    /**
     * With no supplied configuration it fetches using the stored access code and password. The
     * saving flag is held for the whole call, and the finally block clears it on every path.
     */
    private suspend fun refresh(
        showError: Boolean,
        suppliedConfiguration: FetchedMuxConfiguration?,
        suppliedPassword: String?,
    ): Boolean {
        statusDetail = ""
        // Captured before any change so the restart decision reflects the state when the refresh
        // began.
        val wasRunning = state == MuxInstanceState.Running
        val previous = config
        // The restart is skipped if the host's exit generation changes meanwhile.
        val exitGeneration = host.exitGeneration
        isSaving = true
        try {
            val fetched = suppliedConfiguration
                ?: host.configClient.fetch(config.accessCode, config.password)
            val configuration = fetched.configuration
            // A validation message becomes an exception so it takes the same refreshFailed path as
            // a fetch or save failure, which restores the previous config.
            MuxConfigUtilities.validateConfiguredPorts(configuration, config.basePortOverride)?.let { validationError ->
                throw IllegalArgumentException(validationError)
            }
            config = config.copy(
                accessCode = fetched.accessCode, password = suppliedPassword ?: config.password,
                name = if (!config.refreshName) config.name else fetched.name,
                configuration = configuration, refreshedAt = Instant.now()
            )
            changed()
            // Compares the effective configs built from the old and new settings. A refresh that
            // only changes fields outside that build, such as refreshedAt or a non-effective name,
            // does not restart a running instance.
            val configChanged = !MuxConfigUtilities.buildEffectiveConfig(previous)
                .contentEquals(MuxConfigUtilities.buildEffectiveConfig(config))
            // If save throws, the new config is already assigned. refreshFailed puts previous back
            // so memory matches what was last stored.
            host.save(config)
            writeLog(MuxLogLevel.Info, "config_refreshed", "配置刷新成功")
            if (wasRunning && configChanged) {
                writeLog(MuxLogLevel.Info, "config_restart_required", "启动配置已更新，正在重启实例...")
                stop()
                // The new config stays saved even if the stop fails. The notification says so and
                // includes the stop's error text.
                if (state != MuxInstanceState.Stopped) {
                    if (showError) host.notify("$name 重启失败", "配置已保存，$statusDetail", MuxNotificationLevel.Error)
                    return false
                }
                // The host moved its exit generation during the stop, so the instance is left
                // stopped and the refresh still counts as a success.
                if (host.exitGeneration != exitGeneration) return true
                start()
                if (state != MuxInstanceState.Running) {
                    if (showError) host.notify("$name 重启失败", "配置已保存，$statusDetail", MuxNotificationLevel.Error)
                    return false
                }
            }
            if (showError) host.notify("$name 配置已刷新", "连接目标 ${config.configuration.serverAddress}", MuxNotificationLevel.Success)
            return true
        } catch (exception: MuxApiException) {
            // Only HTTP-style code 404 means the remote config is gone. Any other API error is a
            // plain refresh failure.
            if (exception.apiCode != 404) return refreshFailed(previous, exception, showError)
            val instanceName = name
            writeLog(MuxLogLevel.Warning, "config_not_found", "远程配置已不存在，正在移除实例...")
            try {
                // error() throws IllegalStateException with the stop's status text, which lands in
                // the inner catch rather than the outer handlers.
                if (!stopIfRunning()) error(statusDetail)
                host.remove(this)
                host.notify("$instanceName 已移除", "远程配置已不存在", MuxNotificationLevel.Warning)
                return true
            } catch (removeException: Exception) {
                if (removeException is CancellationException) throw removeException
                statusDetail = removeException.message ?: ""
                writeLog(MuxLogLevel.Error, "config_remove_failed", "远程配置已失效，但移除实例失败：${removeException.message}")
                host.notify("$instanceName 移除失败", removeException.message.orEmpty(), MuxNotificationLevel.Error)
                return false
            }
        } catch (exception: Exception) {
            // Cancellation is rethrown in every catch here so coroutine cancellation is not
            // reported as a refresh failure.
            if (exception is CancellationException) throw exception
            return refreshFailed(previous, exception, showError)
        } finally {
            isSaving = false
        }
    }

    private fun refreshFailed(previous: MuxInstanceConfig, exception: Exception, showError: Boolean): Boolean {
        config = previous // save() may have failed after assigning the new configuration
        statusDetail = exception.message ?: exception.javaClass.simpleName
        writeLog(MuxLogLevel.Error, "config_refresh_failed", "配置刷新失败：$statusDetail")
        if (showError) host.notify("$name 刷新配置失败", statusDetail, MuxNotificationLevel.Error)
        return false
    }

    /**
     * killedBySystem and the connection error are cleared first, so a manual start after a signal
     * kill starts from a clean slate.
     */
    suspend fun start() {
        killedBySystem = false
        setConnectionError(false)
        state = MuxInstanceState.Starting
        statusDetail = ""
        resetTelemetry()
        // Each start takes a new generation. For example, if a first start used 1 and a second
        // uses 2, callbacks posted with 1 see processGeneration 2 and are dropped.
        val generation = ++processGeneration
        try {
            host.processService.start(config, { message ->
                post(generation) { applyTelemetry(message) }
            }, { message ->
                post(generation) { applyProcessLog(message) }
            }, { exit ->
                post(generation) { applyProcessExit(exit) }
            })
            // The state is promoted only if nothing moved it away from Starting while the service
            // call was suspended, such as a posted exit or a stop. The success notice likewise
            // needs Running.
            if (state == MuxInstanceState.Starting) state = MuxInstanceState.Running
            if (state == MuxInstanceState.Running) host.notify("$name 启动成功", "正在监听 $endpoint", MuxNotificationLevel.Success)
        } catch (stopRequested: MuxStopRequestedException) {
            // A stop was requested during startup.
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            // The failed process was killed by the service itself, so its exit report is dropped
            // rather than taken for a kill by the system.
            processGeneration++
            state = MuxInstanceState.Error
            statusDetail = exception.message ?: exception.javaClass.simpleName
            writeLog(MuxLogLevel.Error, "process_start_failed", "实例启动失败：$statusDetail")
        }
    }

    suspend fun stop() {
        // On success the state ends as Stopped with an empty status.
        state = MuxInstanceState.Stopping
        try {
            host.processService.stop(config.id)
            state = MuxInstanceState.Stopped
            statusDetail = ""
            writeLog(MuxLogLevel.Info, "process_stopped", "实例已停止")
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            // A failed stop assumes the process is still up and marks a connection error so the
            // card shows the failure text.
            state = MuxInstanceState.Running
            setConnectionError(true)
            statusDetail = exception.message ?: exception.javaClass.simpleName
            writeLog(MuxLogLevel.Error, "process_stop_failed", "停止实例失败：$statusDetail")
        }
    }

    // Applies and persists the new settings, rolling back on save failure.
    // A running instance is restarted when its listen address or port changes.
    // Returns an error message or null.
    suspend fun saveEdit(name: String, listenAddress: String, portOverride: Int?): String? {
        // Clearing the override (null) falls back to the remote configuration's basePort when
        // checking whether connectivity changes.
        val basePort = portOverride ?: config.configuration.basePort
        val wasRunning = state == MuxInstanceState.Running
        // The address compare ignores case. For example, changing only the name and keeping the
        // same address and effective port means no stop or restart.
        val connectivityChanged = !(config.listenAddress.equals(listenAddress, ignoreCase = true)
            && config.effectiveBasePort == basePort)
        val previous = config
        // The restart is skipped if the host's exit generation changes meanwhile.
        val exitGeneration = host.exitGeneration
        isSaving = true
        try {
            if (wasRunning && connectivityChanged) {
                stop()
                // If the stop fails, the config is not changed and its status text is returned as
                // the error.
                if (state != MuxInstanceState.Stopped) return statusDetail
            }
            config = config.copy(
                name = name, refreshName = config.refreshName && name == previous.name,
                listenAddress = listenAddress, basePortOverride = portOverride
            )
            changed()
            try {
                host.save(config)
            } catch (exception: Exception) {
                config = previous // revert on save failure (the finally block clears isSaving)
                changed()
                throw exception
            }
            writeLog(MuxLogLevel.Info, "instance_updated", "实例设置已更新，本地监听 $endpoint")
            // The restart is skipped when the host's exit generation changed during the edit,
            // leaving the instance stopped.
            if (wasRunning && connectivityChanged && host.exitGeneration == exitGeneration) start()
            return null
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            writeLog(MuxLogLevel.Error, "instance_update_failed", "更新实例设置失败：${exception.message}")
            // Start again an instance that was stopped for this edit.
            if (wasRunning && connectivityChanged && state == MuxInstanceState.Stopped) start()
            // Only connectivity edits flag a connection error, since only those touched the
            // process.
            if (connectivityChanged) setConnectionError(true)
            statusDetail = "更新实例设置失败：${exception.message}"
            return statusDetail
        } finally {
            isSaving = false
        }
    }

    /**
     * The name is captured before removal so the notifications can still use it after the host
     * drops the instance.
     */
    suspend fun remove() {
        val instanceName = name
        isRemoving = true
        try {
            // An empty status gets a default message so the removal failure is never blank.
            if (!stopIfRunning()) error(statusDetail.ifBlank { "实例未能停止" })
            host.remove(this)
            host.notify("$instanceName 已移除", "", MuxNotificationLevel.Success)
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            statusDetail = exception.message ?: ""
            writeLog(MuxLogLevel.Error, "instance_remove_failed", "移除实例失败：${exception.message}")
            host.notify("$instanceName 移除失败", exception.message.orEmpty(), MuxNotificationLevel.Error)
        } finally {
            isRemoving = false
        }
    }

    // Runs the action on the host scope unless a newer process has been started since.
    private fun post(generation: Long, action: () -> Unit) {
        // The generation is checked when the coroutine runs, not when the callback fired. A start
        // between the two still drops the action.
        host.scope.launch {
            if (processGeneration == generation) action()
        }
    }

    private fun resetTelemetry() {
        telemetry = MuxTelemetry()
        speedUp = 0
        speedDown = 0
        lastTelemetryAt = 0
        changed()
    }

    /**
     * Derives bytes per second from the change between two samples. For example, bytesUp going
     * from 10,000 to 15,000 over 2,000 ms gives 5,000 × 1000 / 2000 = 2,500.
     */
    private fun applyTelemetry(newValue: MuxTelemetry) {
        val now = SystemClock.elapsedRealtime()
        // The first sample after a reset (lastTelemetryAt 0), a clock that has not advanced, or
        // counters that went down give zero speeds instead of a negative rate or a division by
        // zero.
        if (lastTelemetryAt > 0 && now > lastTelemetryAt &&
            newValue.bytesUp >= telemetry.bytesUp &&
            newValue.bytesDown >= telemetry.bytesDown) {
            val interval = now - lastTelemetryAt
            speedUp = (newValue.bytesUp - telemetry.bytesUp) * 1000 / interval
            speedDown = (newValue.bytesDown - telemetry.bytesDown) * 1000 / interval
        } else {
            speedUp = 0
            speedDown = 0
        }
        lastTelemetryAt = now
        telemetry = newValue
        changed()
    }

    private fun applyProcessLog(message: MuxLogMessage) {
        host.log(this, message)
        // These two codes clear the error even when their level is Warning, because they are
        // checked first. Other warnings and errors set the error and show their text.
        if (message.code == "server_recovered" || message.code == "server_connected") {
            setConnectionError(false)
            statusDetail = ""
        } else if (message.level == MuxLogLevel.Warning || message.level == MuxLogLevel.Error) {
            setConnectionError(true)
            statusDetail = message.message
        }
    }

    private fun applyProcessExit(exit: MuxProcessExit) {
        speedUp = 0
        speedDown = 0
        // A clean exit needs both an empty error text and a null or zero exit code. Exit code 0
        // together with error text still counts as an Error.
        if (exit.error.isBlank() && (exit.exitCode == null || exit.exitCode == 0)) {
            // Clean termination.
            state = MuxInstanceState.Stopped
            statusDetail = ""
        } else {
            // Exit codes 129..159 mean the process was killed by signal (code - 128).
            val signal = exit.exitCode?.takeIf { it in 129..159 }?.minus(128)
            // For example, exit code 137 gives signal 9 and a scheduled restart. Code 128 or 160
            // falls outside the range and only gets the generic exit message.
            killedBySystem = signal != null
            // Assigned directly rather than through setConnectionError. The state assignment that
            // follows notifies the host.
            hasConnectionError = true
            state = MuxInstanceState.Error
            statusDetail = exit.error.ifBlank {
                signal?.let { "实例进程被系统结束 (信号 $it)" } ?: "实例异常退出，代码 ${exit.exitCode}"
            }
            signal?.let { scheduleRestartAfterKill(it) }
        }
    }

    /**
     * Elapsed-realtime stamps of recent system kills, oldest first, used to cap auto-restarts.
     */
    private val systemKills = ArrayDeque<Long>()
    /**
     * Incremented on every start and again when a start fails. Posted callbacks and restarts
     * compare against it.
     */
    internal var processGeneration = 0L
        private set

    // Restarts the instance after a delay, but gives up after repeated kills within the window.
    private fun scheduleRestartAfterKill(signal: Int) {
        val now = SystemClock.elapsedRealtime()
        // Drops stamps older than the window. For example, with kills at 0, 1 and 2 minutes, a
        // kill at 3 minutes finds three stamps and gives up. A kill at 11 minutes finds only two
        // left and restarts.
        while (systemKills.isNotEmpty() && now - systemKills.first() > RESTART_WINDOW_MS) {
            systemKills.removeFirst()
        }
        if (systemKills.size >= MAX_RESTARTS) {
            writeLog(MuxLogLevel.Error, "process_killed",
                "实例进程多次被系统结束 (信号 $signal)，已停止自动重启")
            return
        }
        systemKills.addLast(now)
        writeLog(MuxLogLevel.Warning, "process_killed",
            "实例进程被系统结束 (信号 $signal)，3 秒后自动重启")
        // The current generation and exit generation are captured so restartAfterKill can tell
        // whether a manual start or a host change happened during the delay.
        val generation = processGeneration
        val exitGeneration = host.exitGeneration
        host.scope.launch { restartAfterKill(generation, exitGeneration) }
    }

    /**
     * Notifies the host only when the value actually flips.
     */
    private fun setConnectionError(value: Boolean) {
        if (hasConnectionError == value) return
        hasConnectionError = value
        changed()
    }

    private fun changed() = host.onChanged(this)
    private fun writeLog(level: MuxLogLevel, code: String, message: String) {
        host.log(this, MuxLogMessage(level, code, message))
    }

    internal companion object {
        /**
         * The window is 600,000 ms, within which at most MAX_RESTARTS kills lead to an automatic
         * restart.
         */
        const val RESTART_WINDOW_MS = 10 * 60 * 1000L
        const val RESTART_DELAY_MS = 3000L
        const val MAX_RESTARTS = 3
    }
}
