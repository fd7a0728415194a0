/*
 * Tests MuxManager end to end against real child processes. Instances are added from configs
 * served by StandIns, started, and checked by sending bytes through their local port to an echo
 * server. pid() reads the process service's running map under its lock and returns null when no
 * process is held, which the tests use as proof that a process ended. Timing rules (restart after
 * a kill, start timeout, forced kill on stop) are driven by advancing the main Looper with
 * idleFor, while StandIns.idle gives background work real time. withProgram swaps the program file
 * on disk so the process misbehaves on purpose.
 */
package com.solnevan.mux.service

import android.content.ContextWrapper
import android.os.Looper
import com.solnevan.mux.AppTest
import com.solnevan.mux.StandIns
import com.solnevan.mux.StandIns.waitUntil
import com.solnevan.mux.model.MuxInstanceState
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MuxManagerTest : AppTest() {
    /**
     * Null when the instance has no running entry or that entry has no process.
     */
    private fun pid(id: UUID) = synchronized(manager.processService.lock) { manager.processService.running[id]?.process?.pid() }

    /**
     * An echo round trip: writes the text and reads back exactly text.length bytes, which matches
     * the UTF-8 byte count only for ASCII text.
     */
    private fun roundTrip(port: Int, text: String) = Socket("127.0.0.1", port).use { socket ->
        socket.getOutputStream().write(text.toByteArray())
        String(socket.getInputStream().readNBytes(text.length))
    }

    @Test
    fun addedInstanceIsFetchedSavedAndListed() {
        launch()
        val instance = addEchoInstance("ABC123456", name = "远程名称")
        assertEquals("远程名称", instance.name)
        assertEquals(MuxInstanceState.Stopped, instance.state)
        // Decodes the saved instances.json with InstanceListSerializer, showing the add was
        // written to disk and not only listed.
        val saved = InstanceListSerializer.let { kotlinx.coroutines.runBlocking { it.readFrom(File(app.filesDir, "instances.json").inputStream()) } }
        assertEquals(listOf("ABC123456"), saved.map { it.accessCode })
    }

    @Test
    fun addReportsApiRefusalsAndBadInputWithoutSaving() {
        launch()
        StandIns.setConfigs(JSONObject().put("KNOWN", StandIns.config("127.0.0.1", 7000, 0)))
        // add returns an error message, or null on success. Two refusals come from the API (an
        // unknown code and a wrong password), and two from local checks (300 is not an IPv4 octet,
        // and 70000 > 65535).
        assertEquals("获取配置失败：访问码不存在", onMain { manager.add("UNKNOWN", "pw", "", "") })
        assertEquals("获取配置失败：密码错误", onMain { manager.add("KNOWN", "wrong", "", "") })
        assertEquals("本地监听地址必须是有效的 IP 地址", onMain { manager.add("KNOWN", "pw", "300.1.1.1", "") })
        assertEquals("端口必须在 1 到 65535 之间", onMain { manager.add("KNOWN", "pw", "", "70000") })
        StandIns.setConfigs(JSONObject().put("KNOWN", StandIns.config("127.0.0.1", 65000, 600)))
        // This config puts mapped ports past 65535 from base port 65000, which add refuses.
        assertEquals("基础端口导致映射端口超出范围", onMain { manager.add("KNOWN", "pw", "", "") })
        StandIns.idle(100)
        // None of the refused adds saved an instance.
        assertTrue(manager.snapshots.value.isEmpty())
    }

    @Test
    fun addingAKnownAccessCodeUpdatesThatInstance() {
        launch()
        val instance = addEchoInstance("DUP", name = "旧名称")
        StandIns.setConfigs(JSONObject().put("DUP", StandIns.config("127.0.0.1", 7001, 0, name = "新名称")))
        // "dup" matches the existing DUP, so add returns null and updates that instance instead of
        // adding a second; the count stays at 1.
        assertNull(onMain { manager.add("dup", "pw", "", "") })
        waitUntil { snapshot(instance.id)?.name == "新名称" }
        assertEquals(1, manager.snapshots.value.size)
    }

    @Test
    fun startedInstanceForwardsTrafficAndReportsTelemetryUntilStopped() {
        launch()
        val localPort = StandIns.freePort()
        val instance = startEchoInstance("RUN", localPort)
        assertEquals("hello mux", roundTrip(localPort, "hello mux"))
        // "hello mux" is 9 bytes, so up and down each count 9, over one connection.
        waitUntil { snapshot(instance.id)!!.telemetry.bytesUp == 9L && snapshot(instance.id)!!.telemetry.connectionsCreated == 1L }
        assertEquals(9L, snapshot(instance.id)!!.telemetry.bytesDown)
        manager.toggle(instance.id)
        waitForState(instance.id, MuxInstanceState.Stopped)
        assertNull(pid(instance.id))
    }

    @Test
    fun refreshRestartsARunningInstanceOnlyWhenItsEffectiveConfigChanged() {
        launch()
        val localPort = StandIns.freePort()
        val instance = startEchoInstance("REF", localPort)
        val firstPid = pid(instance.id)
        // udp_timeout is dropped from the effective config, so this change keeps the process.
        val echoPort = manager.find(instance.id)!!.config.configuration.basePort
        // Same server and port as now, differing only in udp_timeout 99.
        val same = StandIns.config("127.0.0.1", echoPort, 0).apply { getJSONObject("config").put("udp_timeout", 99) }
        StandIns.setConfigs(JSONObject().put("REF", same))
        manager.refresh(instance.id)
        // Waits until the stored config carries 99 and the card is enabled again. Only then must
        // the pid be unchanged.
        waitUntil { manager.find(instance.id)!!.config.configuration.toJson().optInt("udp_timeout") == 99 && snapshot(instance.id)!!.isCardEnabled }
        assertEquals(firstPid, pid(instance.id))
        // A new echo server port changes the effective config, so the refresh restarts the
        // process: the pid is new, and it still forwards on the same local port.
        StandIns.setConfigs(JSONObject().put("REF", StandIns.config("127.0.0.1", StandIns.startEchoServer(), 0, name = "改名")))
        manager.refresh(instance.id)
        waitUntil { snapshot(instance.id)!!.name == "改名" && snapshot(instance.id)!!.state == MuxInstanceState.Running && snapshot(instance.id)!!.isCardEnabled }
        assertNotEquals(firstPid, pid(instance.id))
        assertEquals("again", roundTrip(localPort, "again"))
    }

    @Test
    fun refreshOfAConfigurationGoneFromTheApiStopsAndRemovesTheInstance() {
        launch()
        val instance = startEchoInstance("GONE")
        // An empty config map means the API no longer knows the code.
        StandIns.setConfigs(JSONObject())
        manager.refresh(instance.id)
        waitUntil { manager.snapshots.value.isEmpty() }
        assertTrue(manager.processService.running.isEmpty())
    }

    @Test
    fun failedRefreshRollsBackAndShowsTheError() {
        launch()
        val instance = addEchoInstance("BAD")
        val before = manager.find(instance.id)!!.config
        // The refresh gets a config the manager rejects. The saved config must equal the one from
        // before, and statusDetail shows the error.
        StandIns.setConfigs(JSONObject().put("BAD", StandIns.config("127.0.0.1", 65000, 600)))
        manager.refresh(instance.id)
        waitUntil { snapshot(instance.id)!!.statusDetail == "基础端口导致映射端口超出范围" }
        assertEquals(before, manager.find(instance.id)!!.config)
    }

    @Test
    fun editSavesNameAddressAndPortAndRestartsOnANewPort() {
        launch()
        val instance = startEchoInstance("EDIT")
        val newPort = StandIns.freePort()
        // Editing a running instance onto a new port restarts it there, and it forwards on that
        // port.
        manager.edit(instance.id, "新名字", "127.0.0.1", newPort)
        waitUntil { snapshot(instance.id)!!.endpoint == "127.0.0.1:$newPort" && snapshot(instance.id)!!.state == MuxInstanceState.Running }
        assertEquals("新名字", snapshot(instance.id)!!.name)
        assertEquals("ok", roundTrip(newPort, "ok"))
    }

    @Test
    fun removeStopsAndDeletesTheInstance() {
        launch()
        val instance = startEchoInstance("DEL")
        manager.remove(instance.id)
        waitUntil { manager.snapshots.value.isEmpty() }
        assertNull(pid(instance.id))
        // Removal also rewrites instances.json with zero entries.
        assertEquals(0, kotlinx.coroutines.runBlocking { InstanceListSerializer.readFrom(File(app.filesDir, "instances.json").inputStream()) }.size)
    }

    @Test
    fun instancesAndTheRunningSetComeBackAfterARestart() {
        launch()
        val localPort = StandIns.freePort()
        val running = addEchoInstance("KEEP", localPort)
        addEchoInstance("IDLE")
        manager.toggle(running.id)
        waitForState(running.id, MuxInstanceState.Running)
        // exit stops the running instance. The test then expects a new manager to start exactly
        // that instance again.
        manager.exit()
        waitForState(running.id, MuxInstanceState.Stopped)
        // The next process reads what this one left: its files and the settings.
        val files = File(app.cacheDir, "next").apply { mkdirs() }
        File(app.filesDir, "instances.json").copyTo(File(files, "instances.json"))
        // Redirects filesDir to the copy. It returns itself as the application context, so code
        // asking for the application context still sees the redirected directory.
        val context = object : ContextWrapper(app) {
            override fun getFilesDir() = files
            override fun getApplicationContext() = this
        }
        val restarted = MuxManager(context)
        try {
            restarted.initialize(true)
            waitUntil { restarted.snapshots.value.size == 2 && restarted.snapshots.value.any { it.state == MuxInstanceState.Running } }
            assertEquals(listOf("KEEP"), restarted.snapshots.value.filter { it.state == MuxInstanceState.Running }.map { it.accessCode })
            // The restarted KEEP instance forwards on the same local port as before.
            assertEquals("back", roundTrip(localPort, "back"))
        } finally {
            // Stops the second manager's processes, so they do not outlive the test and hold its
            // port.
            restarted.processService.stopAll()
            StandIns.idle(300)
        }
    }

    @Test
    fun instanceProgramThatCannotListenEndsInErrorWithItsMessage() {
        launch()
        // Holding the port makes the program unable to listen, and the Error detail names the
        // address and port.
        ServerSocket(0).use { taken ->
            val instance = addEchoInstance("BUSY", taken.localPort)
            manager.toggle(instance.id)
            waitForState(instance.id, MuxInstanceState.Error)
            assertTrue(snapshot(instance.id)!!.statusDetail, snapshot(instance.id)!!.statusDetail.startsWith("无法监听 127.0.0.1:${taken.localPort}"))
        }
    }

    @Test
    fun processKilledBySignalRestartsAfterThreeSecondsAtMostThreeTimes() {
        launch()
        val instance = startEchoInstance("KILL")
        repeat(3) {
            // destroyForcibly kills the process with SIGKILL on Unix, reported as signal 9.
            ProcessHandle.of(pid(instance.id)!!).get().destroyForcibly()
            waitForState(instance.id, MuxInstanceState.Error)
            assertEquals("实例进程被系统结束 (信号 9)", snapshot(instance.id)!!.statusDetail)
            // Advancing the main looper by 3 s fires the scheduled restart. This repeats three
            // times.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            waitForState(instance.id, MuxInstanceState.Running)
        }
        // The fourth kill comes after three restarts, so even 5 s of looper time leaves the
        // instance in Error.
        ProcessHandle.of(pid(instance.id)!!).get().destroyForcibly()
        waitForState(instance.id, MuxInstanceState.Error)
        StandIns.idle(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        StandIns.idle(300)
        assertEquals(MuxInstanceState.Error, snapshot(instance.id)!!.state)
    }

    /** Runs the block with another program in the stand-in's place. */
    private fun withProgram(script: String, block: () -> Unit) {
        // The program is the file libsakuramux.so in the working directory. Its bytes are kept and
        // written back in finally, even if the block fails.
        val program = File("libsakuramux.so").absoluteFile
        val standIn = program.readBytes()
        program.writeText(script)
        try {
            block()
        } finally {
            program.writeBytes(standIn)
        }
    }

    @Test
    fun instanceProgramWithoutReadyStateTimesOutAfterTenSeconds() {
        launch()
        val instance = addEchoInstance("SLOW")
        // A script that only sleeps never reports a ready state.
        withProgram("#!/bin/sh\nexec sleep 60\n") {
            manager.toggle(instance.id)
            waitUntil { pid(instance.id) != null }
            // 10 s of looper time reaches the start timeout. The process is then ended, so pid
            // becomes null after a short idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            waitForState(instance.id, MuxInstanceState.Error)
            assertEquals("实例启动超时，未收到就绪状态", snapshot(instance.id)!!.statusDetail)
            StandIns.idle(500)
            assertNull(pid(instance.id))
        }
    }

    @Test
    fun instanceProgramEndingBeforeReadyFailsTheStartWithItsCauseNotATimeout() {
        launch()
        val instance = addEchoInstance("EARLY")
        // The script reads one byte and exits with code 3 before any ready state, so the error
        // carries code 3 instead of the timeout message.
        withProgram("#!/bin/sh\nhead -c 1 >/dev/null\nexit 3\n") {
            manager.toggle(instance.id)
            waitForState(instance.id, MuxInstanceState.Error)
            assertEquals("实例在启动期间退出，代码 3", snapshot(instance.id)!!.statusDetail)
        }
        withProgram("#!/bin/sh\nexec sleep 60\n") {
            manager.toggle(instance.id)
            waitUntil { pid(instance.id) != null }
            // Calling exit during startup stops the instance. Advancing past the 10 s timeout
            // afterwards must not turn Stopped into Error or set a detail.
            manager.exit()
            waitForState(instance.id, MuxInstanceState.Stopped)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            StandIns.idle(300)
            assertEquals(MuxInstanceState.Stopped, snapshot(instance.id)!!.state)
            assertEquals("", snapshot(instance.id)!!.statusDetail)
        }
    }

    @Test
    fun instanceProgramIgnoringTheExitCommandIsKilledAfterThreeSeconds() {
        launch()
        val instance = addEchoInstance("STUCK")
        // The script prints a running state line on stdout, then sleeps and ignores any exit
        // command.
        withProgram("#!/bin/sh\necho '{\"type\":\"state\",\"state\":\"running\"}'\nexec sleep 60\n") {
            manager.toggle(instance.id)
            waitForState(instance.id, MuxInstanceState.Running)
            val started = System.currentTimeMillis()
            manager.toggle(instance.id)
            waitForState(instance.id, MuxInstanceState.Stopped)
            // Stopping takes at least 3 s because the process is killed only after that grace
            // period, as the logged message confirms.
            assertTrue(System.currentTimeMillis() - started >= 3_000)
            assertTrue(manager.logSnapshot().any { it.message == "实例未在 3 秒内退出，正在强制结束进程..." })
            assertNull(pid(instance.id))
        }
    }

    @Test
    fun unreachableServerWarningFaultsTheInstanceUntilTheServerRecovers() {
        launch()
        val localPort = StandIns.freePort()
        val serverPort = StandIns.freePort()
        // Nothing listens on the server port, so the instance cannot reach its server.
        StandIns.setConfigs(JSONObject().put("NET", StandIns.config("127.0.0.1", serverPort, 0)))
        assertNull(onMain { manager.add("NET", "pw", "127.0.0.1", localPort.toString()) })
        val id = manager.snapshots.value.single().id
        manager.toggle(id)
        waitForState(id, MuxInstanceState.Running)
        // A local connection makes the instance try the server and report the fault.
        Socket("127.0.0.1", localPort).close()
        waitUntil { snapshot(id)!!.isFaulted }
        assertTrue(snapshot(id)!!.statusDetail.startsWith("无法连接服务器"))
        // Once something listens on the server port, the next connection clears both the fault and
        // the detail.
        ServerSocket(serverPort).use {
            Socket("127.0.0.1", localPort).close()
            waitUntil { !snapshot(id)!!.isFaulted }
        }
        assertEquals("", snapshot(id)!!.statusDetail)
    }
}
