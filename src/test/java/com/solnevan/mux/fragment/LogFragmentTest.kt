/*
 * Checks the log tab against the manager's log: the lines LogTextView shows must equal
 * manager.logSnapshot() rendered with toPlainText, with blank lines ignored. Tests open the tab
 * with openTab and trigger toolbar items by id, so they run the same handlers a tap would. Popup
 * choices go through Robolectric's ShadowPopupMenu, and saving goes through an output stream
 * registered on the content resolver. Word wrap and font size are kept in the app DataStore, so
 * they are expected back after relaunch().
 */
package com.solnevan.mux.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.edit
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.slider.Slider
import com.solnevan.mux.AppTest
import com.solnevan.mux.R
import com.solnevan.mux.StandIns
import com.solnevan.mux.StandIns.waitUntil
import com.solnevan.mux.utils.KEY_LOG_FONT_SIZE
import com.solnevan.mux.utils.dataStore
import com.solnevan.mux.view.LogTextView
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

class LogFragmentTest : AppTest() {
    private fun logText(fragment: LogFragment) = fragment.requireView().findViewById<LogTextView>(R.id.logText)!!
    private fun toolbar(fragment: LogFragment) = fragment.requireView().findViewById<MaterialToolbar>(R.id.topAppBar)!!
    /**
     * performIdentifierAction runs the item's handler directly, without a view tap.
     */
    private fun menu(fragment: LogFragment, id: Int) = toolbar(fragment).menu.performIdentifierAction(id, 0)

    /**
     * Blank lines are dropped so that a trailing newline is not counted as a line.
     */
    private fun lines(fragment: LogFragment) = logText(fragment).text.toString().lines().filter { it.isNotBlank() }

    @Test
    fun linesOfEveryInstanceShowColouredAndFilterBySource() {
        val activity = launch()
        val first = addEchoInstance("A1", name = "甲")
        addEchoInstance("B2", name = "乙")
        // Serves A1 a config that the manager rejects with a port-range error (the same config
        // MuxManagerTest uses), so the refresh logs an E-level line to colour.
        StandIns.setConfigs(JSONObject().put("A1", StandIns.config("127.0.0.1", 65000, 600, name = "甲")))
        manager.refresh(first.id)
        waitUntil { manager.logSnapshot().any { it.level == "E" } }
        val fragment = openTab<LogFragment>(activity, R.id.logFragment)
        waitUntil { lines(fragment).size == manager.logSnapshot().size }
        assertEquals(manager.logSnapshot().map { it.toPlainText() }, lines(fragment))
        val text = logText(fragment).text as Spanned
        // The level letter is set off by spaces, so " E " finds the error line, and errorLine + 1
        // is the E itself, whose span is checked.
        val errorLine = text.indexOf(" E ")
        val colour = text.getSpans(errorLine + 1, errorLine + 2, ForegroundColorSpan::class.java).single().foregroundColor
        assertEquals(ContextCompat.getColor(activity, R.color.log_error), colour)

        menu(fragment, R.id.logFilter)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The menu lists an all-sources item first, then one item per instance name: 甲, then 乙.
        assertEquals(listOf("全部来源", "甲", "乙"), (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() })
        // Item 2 is 乙. Afterwards every shown line contains " 乙 ", and the filter item's title
        // names the current source.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(2))
        waitUntil { lines(fragment).all { it.contains(" 乙 ") } }
        assertEquals("按日志来源过滤 (当前: 乙)", toolbar(fragment).menu.findItem(R.id.logFilter).title)
        menu(fragment, R.id.logFilter)
        val again = ShadowPopupMenu.getLatestPopupMenu()
        // Reopening the popup shows the active choice as checked.
        assertTrue(again.menu.findItem(2).isChecked)
        // Item 0 clears the filter, and the line count returns to the whole log.
        shadowOf(again).onMenuItemClickListener.onMenuItemClick(again.menu.findItem(0))
        waitUntil { lines(fragment).size == manager.logSnapshot().size }
    }

    @Test
    fun saveWritesTheLinesToTheFileChosenInThePicker() {
        val activity = launch()
        addEchoInstance("SAVE", name = "存档")
        val fragment = openTab<LogFragment>(activity, R.id.logFragment)
        menu(fragment, R.id.saveLog)
        // Saving starts ACTION_CREATE_DOCUMENT for a result. The test answers with a content URI
        // whose writes land in a byte buffer.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val uri = Uri.parse("content://documents/saved.log")
        val file = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(uri, file)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil { ShadowToast.getTextOfLatestToast() == "日志已保存" }
        // The file holds the plain-text lines joined by "\n", with no trailing newline.
        assertEquals(manager.logSnapshot().joinToString("\n") { it.toPlainText() }, file.toString(Charsets.UTF_8.name()))
    }

    @Test
    fun wordWrapAndFontSizeAreRememberedAndClearEmptiesTheLog() {
        var activity = launch()
        addEchoInstance("LOOK")
        var fragment = openTab<LogFragment>(activity, R.id.logFragment)
        waitUntil { toolbar(fragment).menu.findItem(R.id.logWordWrap).isEnabled }
        // Turning word wrap off makes the log text scroll horizontally.
        menu(fragment, R.id.logWordWrap)
        assertTrue(logText(fragment).isHorizontallyScrollable)
        menu(fragment, R.id.logFontSize)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<Slider>(R.id.fontSizeSlider)!!.value = 18f
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles so that the DataStore writes finish before the activity is relaunched.
        StandIns.idle(300)

        activity = relaunch()
        fragment = openTab(activity, R.id.logFragment)
        waitUntil { toolbar(fragment).menu.findItem(R.id.logWordWrap).isEnabled }
        // After relaunch both choices come back from the DataStore: wrap is unchecked, the title
        // shows 18 sp, and the text size in pixels is 18 × scaledDensity.
        assertFalse(toolbar(fragment).menu.findItem(R.id.logWordWrap).isChecked)
        assertTrue(logText(fragment).isHorizontallyScrollable)
        assertEquals("日志字号 (18 sp)", toolbar(fragment).menu.findItem(R.id.logFontSize).title)
        assertEquals(18f * activity.resources.displayMetrics.scaledDensity, logText(fragment).textSize)

        // Clearing the log empties both the view and manager.logSources.
        menu(fragment, R.id.clearLog)
        waitUntil { logText(fragment).text.isEmpty() }
        assertTrue(manager.logSources.isEmpty())
    }

    @Test
    fun storedFontSizeOutsideTheRangeIsClamped() {
        // A stored 25 lies above the allowed range, so the title shows 20 sp, the clamped upper
        // bound.
        runBlocking { app.dataStore.edit { it[KEY_LOG_FONT_SIZE] = 25 } }
        val fragment = openTab<LogFragment>(launch(), R.id.logFragment)
        waitUntil { toolbar(fragment).menu.findItem(R.id.logFontSize).isEnabled }
        assertEquals("日志字号 (20 sp)", toolbar(fragment).menu.findItem(R.id.logFontSize).title)
    }
}
