package com.solnevan.mux

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solnevan.mux.model.InstanceSnapshot
import com.solnevan.mux.model.MuxInstanceState
import com.solnevan.mux.service.MuxConfigClient
import com.solnevan.mux.utils.dataStore
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app the way its host here does: the config API's stand-in of stubs/ (the build packages
 * the instance program's stand-in), the startup provider, then MainActivity from the launcher
 * intent.
 */
object StandIns {
    val project = File(System.getProperty("mux.project") ?: "../..").absoluteFile
    private val apiData = File("api-configs.json").absoluteFile
    private var apiStarted = false

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts the config API stand-in once per JVM and points MuxConfigClient at it. */
    fun startApi() {
        setConfigs(JSONObject())
        if (apiStarted) return
        val process = ProcessBuilder("python3", File(project, "stubs/config_api.py").path, apiData.path).start()
        val port = process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
        System.setProperty(MuxConfigClient.API_URL_PROPERTY, "http://127.0.0.1:$port")
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        apiStarted = true
    }

    /** Replaces what the config API serves: access code -> {password, name, config}. */
    fun setConfigs(configs: JSONObject) = apiData.writeText(configs.toString())

    fun config(server: String, port: Int, vararg offsets: Int, password: String = "pw", name: String = "实例") =
        JSONObject().put("password", password).put("name", name).put(
            "config", JSONObject().put("server", server).put("port", port).put("udp_timeout", 30)
                .put("offsets", JSONArray(offsets.map { JSONObject().put("port", it).put("mode", "tcp") }))
        )

    fun launchApp(): ActivityController<MainActivity> {
        // AppInitializer keeps what it has initialised in a static field that outlives each test's
        // application; clearing it lets ProcessLifecycleOwner attach to this one, as in a new process.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.solnevan.mux.androidx-startup")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Lets the main looper and its clock run alongside real time until the condition holds. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(STEP_MS)
        }
    }

    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitUntil(ms + 5_000) { System.currentTimeMillis() >= end }
    }

    fun freePort() = ServerSocket(0).use { it.localPort }

    /** An upstream server that echoes what it receives; returns its port. */
    fun startEchoServer(): Int {
        val server = ServerSocket(0)
        thread(isDaemon = true) {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true) { socket.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
        return server.localPort
    }

    private const val STEP_MS = 20L
}

/**
 * A test of the running app: the config API stand-in is up and its configurations cleared, and at
 * the end the activity, the instance programs and the manager's coroutines are closed, so nothing
 * carries over into the next test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private var controller: ActivityController<MainActivity>? = null
    val app get() = StandIns.app
    val manager get() = app.muxManager

    @Before
    fun startStandIns() {
        StandIns.startApi()
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    fun launch(): MainActivity = StandIns.launchApp().also { controller = it }.get()

    /** Opens a bottom-bar tab and returns its fragment. */
    inline fun <reified T : Fragment> openTab(activity: MainActivity, itemId: Int): T {
        activity.findViewById<BottomNavigationView>(R.id.nav_bar)!!.selectedItemId = itemId
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        StandIns.waitUntil { host.childFragmentManager.primaryNavigationFragment is T && host.childFragmentManager.primaryNavigationFragment!!.view != null }
        return host.childFragmentManager.primaryNavigationFragment as T
    }

    /** Closes the activity and starts it again from the launcher, in the same process. */
    fun relaunch(): MainActivity {
        controller!!.pause().stop().destroy()
        return launch()
    }

    /** Sends the app to the background, as pressing home does. */
    fun background() {
        controller!!.pause().stop()
        settleProcessLifecycle()
    }

    /** ProcessLifecycleOwner reports the app stopped 700 ms after its last activity stops. */
    private fun settleProcessLifecycle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Runs a suspending call of the app on its main-thread scope, as the screens do. */
    fun <T> onMain(block: suspend () -> T): T {
        var result: Result<T>? = null
        manager.scope.launch { result = runCatching { block() } }
        StandIns.waitUntil { result != null }
        return result!!.getOrThrow()
    }

    /** Serves a configuration that forwards to an echo server, and adds it on the given local port. */
    fun addEchoInstance(code: String, localPort: Int = StandIns.freePort(), name: String = "实例"): InstanceSnapshot {
        StandIns.setConfigs(JSONObject().put(code, StandIns.config("127.0.0.1", StandIns.startEchoServer(), 0, name = name)))
        assertNull(onMain { manager.add(code, "pw", "127.0.0.1", localPort.toString()) })
        StandIns.waitUntil { manager.snapshots.value.any { it.accessCode == code } }
        return manager.snapshots.value.first { it.accessCode == code }
    }

    /** Adds an echo instance and switches it on, as the card's switch does. */
    fun startEchoInstance(code: String, localPort: Int = StandIns.freePort(), name: String = "实例") =
        addEchoInstance(code, localPort, name).also { manager.toggle(it.id); waitForState(it.id, MuxInstanceState.Running) }

    fun snapshot(id: UUID) = manager.snapshots.value.firstOrNull { it.id == id }

    fun waitForState(id: UUID, state: MuxInstanceState) = StandIns.waitUntil { snapshot(id)?.state == state }

    /** Brings the app back, as opening it from the launcher does. */
    fun foreground() {
        controller!!.restart().resume()
        StandIns.idle(300)
    }

    @After
    fun closeApp() {
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        settleProcessLifecycle()
        manager.processService.stopAll()
        StandIns.idle(300)
        manager.scope.cancel()
    }
}
