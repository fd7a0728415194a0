/*
 * Drives the instances screen of MainActivity under Robolectric. Each test launches the activity
 * and waits until the manager is initialized and the empty-state view shows, then acts on views
 * and checks both the UI and `manager`. The screen is reached through the NavHostFragment's child
 * fragment manager and its primary navigation fragment, so every lookup assumes InstancesFragment
 * is the current destination. Cards are looked up by adapter position only after a bound view
 * holder exists. Configs for the add form come from StandIns and point at echo servers on
 * 127.0.0.1.
 */
package com.solnevan.mux.fragment

import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputLayout
import com.solnevan.mux.AppTest
import com.solnevan.mux.MainActivity
import com.solnevan.mux.R
import com.solnevan.mux.StandIns
import com.solnevan.mux.StandIns.waitUntil
import com.solnevan.mux.model.MuxInstanceState
import java.net.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class InstancesFragmentTest : AppTest() {
    /**
     * Assigned by openScreen; each test must call openScreen before screen() or card(), or the
     * lateinit read throws.
     */
    private lateinit var activity: MainActivity

    private fun screen(): View {
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        // The cast fails if another destination is the primary navigation fragment, for example
        // after switching tabs.
        return (host.childFragmentManager.primaryNavigationFragment as InstancesFragment).requireView()
    }

    private fun openScreen() {
        activity = launch()
        // Tests start only once the manager reports initialized and the empty state is visible, so
        // each begins from a screen with no instances.
        waitUntil { manager.initialized.value && screen().findViewById<View>(R.id.emptyState)!!.visibility == View.VISIBLE }
    }

    /**
     * Works on any view holding the add-form fields, which lets the same helper drive both the
     * empty-state form and the bottom sheet. The password is always "pw", and a blank address or
     * port leaves that field empty before submit is clicked.
     */
    private fun fill(form: View, code: String, address: String = "", port: String = "") {
        form.findViewById<TextView>(R.id.accessCode)!!.text = code
        form.findViewById<TextView>(R.id.password)!!.text = "pw"
        form.findViewById<TextView>(R.id.listenAddress)!!.text = address
        form.findViewById<TextView>(R.id.basePort)!!.text = port
        form.findViewById<View>(R.id.submit)!!.performClick()
    }

    /**
     * Returns the TextInputLayout's error text, or null when no error is set.
     */
    private fun error(root: View, id: Int) = root.findViewById<TextInputLayout>(id)!!.error?.toString()

    private fun card(position: Int): View {
        val list = screen().findViewById<RecyclerView>(R.id.instanceList)!!
        // findViewHolderForAdapterPosition returns null until the RecyclerView has laid out and
        // bound that position, so the lookup is retried.
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id)!!.text.toString()

    private fun serve(code: String, name: String) =
        JSONObject().put(code, StandIns.config("127.0.0.1", StandIns.startEchoServer(), 0, name = name))

    @Test
    fun emptyStateFormShowsItsErrorsThenAddsTheInstanceAsACard() {
        openScreen()
        val form = screen().findViewById<View>(R.id.addForm)!!
        // An empty code, a non-IP address and port 0 fail all three local checks at once, so all
        // three layouts show errors.
        fill(form, "", "not-an-ip", "0")
        assertEquals("请输入访问码", error(form, R.id.accessCodeLayout))
        assertEquals("本地监听地址必须是有效的 IP 地址", error(form, R.id.listenAddressLayout))
        assertEquals("端口必须在 1 到 65535 之间", error(form, R.id.basePortLayout))
        // With "NOPE" the local checks pass, so the access-code error arrives later from the
        // config fetch and has to be awaited.
        fill(form, "NOPE")
        waitUntil { error(form, R.id.accessCodeLayout) == "获取配置失败：访问码不存在" }
        // Clicking the listen address's end icon fills in a generated loopback address of the form
        // 127.0.1.x.
        form.findViewById<View>(R.id.listenAddressLayout)!!.findViewById<View>(com.google.android.material.R.id.text_input_end_icon)!!.performClick()
        assertTrue(text(form, R.id.listenAddress).matches(Regex("127\\.0\\.1\\.\\d+")))

        StandIns.setConfigs(serve("FIRST", "第一个"))
        // The base port comes from StandIns.freePort, so it does not collide with a port that is
        // already in use.
        fill(form, "FIRST", "", StandIns.freePort().toString())
        // Adding the first instance swaps the empty state for the list.
        waitUntil { screen().findViewById<View>(R.id.instanceList)!!.visibility == View.VISIBLE }
        assertEquals("第一个", text(card(0), R.id.name))
        assertEquals(View.GONE, screen().findViewById<View>(R.id.emptyState)!!.visibility)

        StandIns.setConfigs(serve("SECOND", "第二个"))
        screen().findViewById<View>(R.id.addFab)!!.performClick()
        // Gives the add sheet time to show before the fragment tree is searched for it.
        StandIns.idle(200)
        // The sheet sits two child fragment managers below the activity's, which is why there are
        // two flatMaps; single() fails if no sheet or more than one sheet is open.
        val sheet = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .flatMap { it.childFragmentManager.fragments }.filterIsInstance<AddInstanceSheet>().single()
        fill(sheet.requireView(), "SECOND", "", StandIns.freePort().toString())
        // Checking both the second snapshot and that the sheet is no longer added confirms the
        // sheet dismisses itself after a successful add.
        waitUntil { manager.snapshots.value.size == 2 && !sheet.isAdded }
        assertEquals("第二个", text(card(1), R.id.name))
    }

    @Test
    fun cardSwitchStartsAndStopsTheInstanceAndItsFiguresMove() {
        openScreen()
        val port = StandIns.freePort()
        val instance = addEchoInstance("CARD", port)
        // The switch starts the instance. The speed field reads "-" until the first figures
        // arrive.
        card(0).findViewById<MaterialSwitch>(R.id.toggle)!!.performClick()
        waitUntil { text(card(0), R.id.speedUp) != "-" }
        // Sends 2048 bytes and reads the 2048 echoed back, so 2 KB passes each way: 2048 / 1024 =
        // 2.0 KB, over one connection.
        Socket("127.0.0.1", port).use { it.getOutputStream().write(ByteArray(2048)); it.getInputStream().readNBytes(2048) }
        waitUntil { text(card(0), R.id.bytesUp) == "2.0 KB" && text(card(0), R.id.connectionsCreated) == "累计 1" }
        assertEquals("2.0 KB", text(card(0), R.id.bytesDown))
        // A second click stops the instance, and the speed field goes back to "-".
        card(0).findViewById<MaterialSwitch>(R.id.toggle)!!.performClick()
        waitForState(instance.id, MuxInstanceState.Stopped)
        waitUntil { text(card(0), R.id.speedUp) == "-" }
    }

    @Test
    fun tappingTheEndpointCopiesIt() {
        openScreen()
        val port = StandIns.freePort()
        addEchoInstance("COPY", port)
        // Clicking the endpoint card puts "address:port" on the system clipboard.
        card(0).findViewById<View>(R.id.endpointCard)!!.performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("127.0.0.1:$port", clip.getItemAt(0).text.toString())
    }

    @Test
    fun editDialogChecksItsFieldsThenSavesNameAndPort() {
        openScreen()
        addEchoInstance("EDIT")
        card(0).findViewById<View>(R.id.edit)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // 99999 exceeds 65535 and "::zz" is not a valid IP address, so the positive button has to
        // leave the dialog open with both errors shown.
        dialog.findViewById<TextView>(R.id.basePort)!!.text = "99999"
        dialog.findViewById<TextView>(R.id.listenAddress)!!.text = "::zz"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("端口必须在 1 到 65535 之间", error(dialog.window!!.decorView, R.id.basePortLayout))
        assertEquals("本地监听地址必须是有效的 IP 地址", error(dialog.window!!.decorView, R.id.listenAddressLayout))
        assertTrue(dialog.isShowing)

        val port = StandIns.freePort()
        dialog.findViewById<TextView>(R.id.name)!!.text = "改过的名字"
        dialog.findViewById<TextView>(R.id.listenAddress)!!.text = "127.0.0.1"
        dialog.findViewById<TextView>(R.id.basePort)!!.text = port.toString()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A valid save updates the card's name and endpoint, and the dialog is dismissed.
        waitUntil { text(card(0), R.id.name) == "改过的名字" && text(card(0), R.id.endpoint) == "127.0.0.1:$port" }
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun removeButtonTakesTheCardOffTheList() {
        openScreen()
        addEchoInstance("GONE")
        card(0).findViewById<View>(R.id.remove)!!.performClick()
        waitUntil { screen().findViewById<View>(R.id.emptyState)!!.visibility == View.VISIBLE }
        // Checks the manager as well as the UI, so the removal is shown to be more than visual.
        assertNull(manager.snapshots.value.firstOrNull())
    }

    @Test
    fun faultedCardShowsItsStateColourTextAndErrorDetail() {
        openScreen()
        // Holding a ServerSocket on the instance's port makes its start fail, which moves it to
        // Error while the socket stays open.
        java.net.ServerSocket(0).use { taken ->
            val instance = addEchoInstance("FAULT", taken.localPort)
            card(0).findViewById<MaterialSwitch>(R.id.toggle)!!.performClick()
            waitForState(instance.id, MuxInstanceState.Error)
            waitUntil { card(0).findViewById<View>(R.id.errorCard)!!.visibility == View.VISIBLE }
            val status = card(0).findViewById<View>(R.id.status)!!
            assertEquals("异常", status.contentDescription)
            // The status view's tint must equal the theme's colorError, resolved from the same
            // view.
            assertEquals(MaterialColors.getColor(status, androidx.appcompat.R.attr.colorError), status.backgroundTintList!!.defaultColor)
            // The error detail begins with the cannot-listen message naming the taken address and
            // port.
            assertTrue(text(card(0), R.id.errorDetail).startsWith("无法监听 127.0.0.1:${taken.localPort}"))
        }
    }
}
