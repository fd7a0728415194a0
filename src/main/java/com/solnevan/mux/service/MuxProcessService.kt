/*
 * Runs a bundled native executable as a child process per instance, hands it its configuration
 * over stdin, and tracks each live process in a map keyed by instance id and guarded by a shared
 * lock. A per-instance monitor coroutine runs on daemon threads, and the process's stdout lines
 * are parsed as JSON events that feed the telemetry, log and version callbacks. Those events also
 * complete a ready deferred that start waits on with a timeout. Stopping sends an exit command
 * once the instance is ready, or kills it outright before that, then waits on an exited deferred
 * before escalating.
 */
package com.solnevan.mux.service

import android.content.Context
import com.solnevan.mux.model.MuxConfigUtilities
import com.solnevan.mux.model.MuxInstanceConfig
import com.solnevan.mux.model.MuxLogLevel
import com.solnevan.mux.model.MuxLogMessage
import com.solnevan.mux.model.MuxProcessExit
import com.solnevan.mux.model.MuxTelemetry
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.io.use
import kotlin.io.readText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONException
import org.json.JSONObject

/**
 * The context is used only to resolve the executable path and the working directory.
 */
class MuxProcessService(context: Context) {

    companion object {
        private const val STARTUP_TIMEOUT_MS = 10_000L
        private const val STOP_TIMEOUT_MS = 3_000L
        /**
         * The newline ends the line so the instance can read it as a single JSON command; it is
         * written through writeStdin like the config.
         */
        internal val EXIT_COMMAND = "{\"command\":\"exit\"}\n".toByteArray(Charsets.UTF_8)
    }

    /**
     * SupervisorJob keeps one failed stop or version job from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A cached pool gives each blocking monitor its own thread, and daemon threads do not keep the
     * JVM alive.
     */
    private val monitorDispatcher = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "mux-monitor").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    private val executable: File = File(context.applicationInfo.nativeLibraryDir, "libsakuramux.so")
    private val workDir = context.filesDir
    /**
     * HashMap is not thread-safe, so every read and write here goes through lock.
     */
    internal val running = HashMap<UUID, RunningMux>()
    internal val lock = Any()
    /**
     * Holds "-" until readVersion or a "version" event supplies a value.
     */
    private val _version = MutableStateFlow("-")

    val version = _version.asStateFlow()
    /**
     * Read once per start, so toggling it affects only instances launched afterwards.
     */
    @Volatile
    var debugOutput = false

    fun loadVersion() {
        scope.launch { _version.value = readVersion() }
    }

    suspend fun start(
        config: MuxInstanceConfig,
        telemetryCallback: (MuxTelemetry) -> Unit,
        logCallback: (MuxLogMessage) -> Unit,
        exitCallback: (MuxProcessExit) -> Unit,
    ) {
        if (!executable.exists()) throw FileNotFoundException("找不到实例程序：${executable.absolutePath}")
        val bytes = MuxConfigUtilities.buildEffectiveConfig(config)
        // The config is passed over stdin; --watch lets the instance exit together with this app process.
        val command = buildList {
            add(executable.absolutePath)
            // The byte count, not the character count, tells the instance how much stdin to read;
            // a 512-byte config gives "-stdin=512".
            add("-stdin=${bytes.size}")
            add("--watch")
            add(android.os.Process.myPid().toString())
            if (debugOutput) add("--debug")
        }
        val instance = withContext(Dispatchers.IO) {
            // The duplicate check, the process launch and the map insert share one lock, so two
            // concurrent starts for the same id cannot both spawn a process.
            synchronized(lock) {
                if (running.containsKey(config.id)) throw IllegalStateException("此实例已在运行")
                val process = ProcessBuilder(command)
                    .directory(workDir)
                    .start()
                RunningMux(process, telemetryCallback, logCallback, exitCallback).also { running[config.id] = it }
            }
        }
        // The monitor is launched before the config is written, so it is already running when the
        // instance begins to respond.
        monitor(config.id, instance)
        try {
            withContext(Dispatchers.IO) { instance.writeStdin(bytes) }
            withTimeout(STARTUP_TIMEOUT_MS) { instance.ready.await() }
        } catch (_: TimeoutCancellationException) {
            forceKill(instance)
            throw TimeoutException("实例启动超时，未收到就绪状态")
        } catch (error: Throwable) {
            forceKill(instance)
            // If a stop arrived during startup, a resulting failure is reported as
            // MuxStopRequestedException, while coroutine cancellation is rethrown unchanged.
            if (instance.stopRequested && error !is CancellationException) throw MuxStopRequestedException()
            throw error
        }
    }

    suspend fun stop(id: UUID) {
        // The lock ensures at most one stop job per instance, so repeated calls await the same
        // Deferred; an id that is not running returns at once.
        val stopJob = synchronized(lock) {
            val instance = running[id] ?: return
            instance.stopRequested = true
            instance.stopJob ?: scope.async { stopRunning(instance) }.also { instance.stopJob = it }
        }
        stopJob?.await()
    }

    /**
     * Does not wait; runCatching stores each failure in its Deferred instead of letting it escape.
     */
    fun stopAll() {
        synchronized(lock) {
            running.values.forEach { item ->
                item.stopRequested = true
                if (item.stopJob == null) item.stopJob = scope.async { runCatching { stopRunning(item) } }
            }
        }
    }

    private fun readVersion(): String {
        if (!executable.exists()) return "-"
        return try {
            // Stderr is merged into stdout, and only the first line is read after the process
            // exits within one second.
            val process = ProcessBuilder(executable.absolutePath, "-v")
                .directory(workDir)
                .redirectErrorStream(true)
                .start()
            if (!process.waitFor(1, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return "-"
            }
            // An output of "SakuraFrp Mux 1.2.3" yields "1.2.3", and an empty line yields the
            // fallback label.
            process.inputStream.bufferedReader().use { it.readLine()?.trim().orEmpty() }
                .removePrefix("SakuraFrp Mux ")
                .trim()
                .ifEmpty { "开发版本" }
        } catch (_: IOException) {
            "-"
        } catch (_: InterruptedException) {
            "-"
        }
    }

    private fun monitor(id: UUID, instance: RunningMux): Job = scope.launch(monitorDispatcher) {
        monitorMuxProcess(instance, id)
    }

    private suspend fun stopRunning(instance: RunningMux) {
        // Before the instance reports ready it cannot handle the exit command, so kill it directly.
        if (!instance.ready.isCompleted) {
            forceKill(instance)
            // If the instance exits, exited must complete within three seconds, or the stop job
            // fails with a TimeoutException.
            withTimeoutOrNull(STOP_TIMEOUT_MS) { instance.exited.await() }
                ?: throw TimeoutException("强制结束后仍无法确认实例进程已退出")
            return
        }
        try {
            withContext(Dispatchers.IO) { instance.writeStdin(EXIT_COMMAND) }
        } catch (error: IOException) {
            instance.logCallback(
                MuxLogMessage(
                    MuxLogLevel.Warning,
                    "exit_command_failed",
                    "发送退出命令失败，将等待进程退出：${error.message}",
                )
            )
        }
        // On the graceful path the method returns here; otherwise it escalates to a kill, for up
        // to about six seconds in total.
        if (withTimeoutOrNull(STOP_TIMEOUT_MS) { instance.exited.await() } != null) return
        instance.logCallback(
            MuxLogMessage(
                MuxLogLevel.Warning,
                "process_stop_timeout",
                "实例未在 3 秒内退出，正在强制结束进程...",
            )
        )
        forceKill(instance)
        withTimeoutOrNull(STOP_TIMEOUT_MS) { instance.exited.await() }
            ?: throw TimeoutException("强制结束后仍无法确认实例进程已退出")
    }

    private fun forceKill(instance: RunningMux) {
        if (instance.process.isAlive) instance.process.destroyForcibly()
    }

    /**
     * Each stdout line must be one JSON object. Only JSONException is caught, so a bad line is
     * logged and skipped, while exceptions thrown by the callbacks propagate.
     */
    internal fun readOutput(instance: RunningMux) {
        instance.process.inputStream.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                try {
                    handleEvent(instance, JSONObject(line))
                } catch (error: JSONException) {
                    // A failing log callback is swallowed so it cannot stop the read loop.
                    runCatching {
                        instance.logCallback(
                            MuxLogMessage(
                                MuxLogLevel.Warning,
                                "process_output_invalid",
                                "无法解析实例输出：${error.message}",
                            )
                        )
                    }
                }
            }
        }
    }

    internal fun readError(instance: RunningMux) {
        // Blocks until stderr reaches end of stream, so this returns only once the process closes
        // it.
        val text = instance.process.errorStream.bufferedReader().use { it.readText() }
        if (text.isNotBlank()) instance.lastError = "实例错误输出：${text.trim()}"
    }

    private fun handleEvent(instance: RunningMux, root: JSONObject) {
        // optString returns "" for a missing type, which is raised as invalid so readOutput logs
        // it; unknown types are ignored.
        when (root.optString("type")) {
            "" -> throw JSONException("事件缺少有效 type 字段")
            "log" -> instance.logCallback(parseLogMessage(root))
            "error" -> {
                val message = root.optString("message").ifEmpty { "实例返回未知错误" }
                instance.lastError = message
                instance.logCallback(parseLogMessage(root, MuxLogLevel.Error, message))
                // This has no effect if ready has already completed, so an error after "running"
                // does not undo startup.
                instance.ready.completeExceptionally(IllegalStateException(message))
            }
            "state" -> {
                val state = root.optString("state")
                val message = root.optString("message")
                if (message.isNotBlank()) {
                    // The code falls back to "state_" plus the state, so "stopping" gives
                    // "state_stopping" unless the event carries its own code.
                    instance.logCallback(parseLogMessage(root, MuxLogLevel.Info, message, "state_$state"))
                }
                if (state == "running") {
                    instance.ready.complete(Unit)
                } else if (state == "error") {
                    // An earlier error event already set lastError and failed ready, so that first
                    // message is kept.
                    if (!instance.lastError.isNullOrBlank()) return
                    val error = message.ifBlank { "实例运行失败" }
                    instance.lastError = error
                    instance.ready.completeExceptionally(IllegalStateException(error))
                }
            }
            "version" -> root.optString("version").takeUnless { it.isBlank() }?.let { _version.value = it }
            "status" -> instance.telemetryCallback(
                MuxTelemetry(
                    root.optLong("bytes_out"),
                    root.optLong("bytes_in"),
                    root.optInt("connections"),
                    root.optLong("connections_created"),
                )
            )
        }
    }

    private fun parseLogMessage(
        root: JSONObject,
        defaultLevel: MuxLogLevel? = null,
        defaultMessage: String? = null,
        defaultCode: String? = null,
    ): MuxLogMessage {
        // An explicit default level overrides the event's own level field.
        val level = defaultLevel ?: when (root.optString("level")) {
            "debug" -> MuxLogLevel.Debug
            "warning" -> MuxLogLevel.Warning
            "error" -> MuxLogLevel.Error
            else -> MuxLogLevel.Info
        }
        val code = root.optString("code").ifEmpty { defaultCode.orEmpty() }
        val message = root.optString("message").ifEmpty { defaultMessage.orEmpty() }
        // A missing or non-positive timestamp is replaced by the current time.
        val timestamp = root.optLong("timestamp").takeIf { it > 0L } ?: System.currentTimeMillis()
        return MuxLogMessage(level, code, message, timestamp)
    }

    /**
     * Per-process state shared between start, stop, the monitor and the output readers.
     */
    internal class RunningMux(
        val process: Process,
        val telemetryCallback: (MuxTelemetry) -> Unit,
        val logCallback: (MuxLogMessage) -> Unit,
        val exitCallback: (MuxProcessExit) -> Unit,
    ) {
        /**
         * Completes on the "running" state, or fails on an error event or an error state.
         */
        val ready = CompletableDeferred<Unit>()
        val exited = CompletableDeferred<Unit>()
        @Volatile
        var lastError: String? = null
        /**
         * Read and written only under the service lock.
         */
        var stopJob: Deferred<*>? = null
        @Volatile
        var stopRequested = false

        /**
         * Synchronizing on the instance keeps the config write and the exit command from
         * interleaving on stdin.
         */
        fun writeStdin(data: ByteArray) = synchronized(this) {
            process.outputStream.write(data)
            process.outputStream.flush()
        }
    }

}
