package com.solnevan.mux

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solnevan.mux.StandIns.waitUntil
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the app in Robolectric, its host here, as the launcher starts it, with the
 * stand-ins of stubs/. Saves a screenshot of each bottom-bar tab under target/screenshots and
 * prints the texts on screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppStart {
    @Test
    fun start() {
        StandIns.startApi()
        val activity = StandIns.launchApp().get()
        waitUntil { activity.muxManager.initialized.value }
        val folder = File(StandIns.project, "target/screenshots").apply { mkdirs() }
        val tabs = listOf(R.id.instancesFragment to "instances", R.id.logFragment to "logs", R.id.settingsFragment to "settings")
        for ((id, name) in tabs) {
            activity.findViewById<BottomNavigationView>(R.id.nav_bar)!!.selectedItemId = id
            StandIns.idle(500)
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(folder, "$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== $name ($file)")
            texts(root).forEach { println("  $it") }
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
