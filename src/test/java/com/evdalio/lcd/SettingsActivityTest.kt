/*
 * Tests SettingsActivity against the live controller and server. It loads the stored values into
 * six inputs and three checkboxes, shows the network and server status, and on save writes the
 * inputs back, with the server then listening on a new port. The type helper fills inputs in their
 * listed order, so passing fewer values leaves the later inputs as loaded. Other tests cover the
 * test button's demo exit screen, picking and resetting the idle image, and LcdServer started
 * twice in a row.
 */
package com.evdalio.lcd

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 11 to 14: the operator settings screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val prefs get() = LcdApp.controller().prefs
    /**
     * This order matches the values passed to type and the expected lists below.
     */
    private val inputs = listOf(R.id.portInput, R.id.nameInput, R.id.currencyInput, R.id.thankYouInput, R.id.entryInput, R.id.exitTimeoutInput)

    private fun settings() = Robolectric.setupActivity(SettingsActivity::class.java)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * zip stops at the shorter list, so type("80a", "  ") changes only the port and the name.
     */
    private fun Activity.type(vararg values: String) = inputs.zip(values).forEach { (id, v) -> findViewById<EditText>(id).setText(v) }

    @Test
    fun showsTheStoredValuesTheNetworkAndTheServerStatus() {
        prefs.deviceName = "Lane 2"
        prefs.currency = "SGD"
        prefs.thankYouSeconds = 9
        prefs.entrySeconds = 8
        prefs.exitTimeoutSeconds = 70
        prefs.keepScreenOn = false
        prefs.showDuration = false
        val port = listenOnFreePort()
        val s = settings()
        assertEquals(listOf("$port", "Lane 2", "SGD", "9", "8", "70"), inputs.map { s.text(it) })
        assertEquals(listOf(false, false, true), listOf(R.id.keepScreenOnCheck, R.id.showDurationCheck, R.id.showFooterCheck)
            .map { s.findViewById<CheckBox>(it).isChecked })
        val addresses = NetUtils.ipv4Addresses(s)
        // With no addresses the text is No network; otherwise it holds each interface, three
        // spaces, then its address.
        if (addresses.isEmpty()) assertEquals("No network", s.text(R.id.networkText))
        addresses.forEach { (iface, ip) -> assertTrue(s.text(R.id.networkText).contains("$iface   $ip")) }
        assertEquals("Listening on port $port", s.text(R.id.statusText))
        assertEquals("Idle image: bundled default", s.text(R.id.idleImageText))
    }

    @Test
    fun statusShowsTheConnectedPeerOrTheBindError() {
        val port = listenOnFreePort()
        Host(port).use {
            // A ping is sent and awaitServer waits until lastPeer is set before the status text is
            // read.
            it.send("""{"type":"ping"}""")
            awaitServer { s -> s.lastPeer != null }
            assertEquals("Port $port: 1 connected, last from 127.0.0.1", settings().text(R.id.statusText))
        }
        ServerSocket(0).use { taken ->
            prefs.listenPort = taken.localPort
            LcdApp.controller().restartServer()
            awaitServer { it.error != null }
            assertEquals("Port ${taken.localPort} is already in use by another app on this panel.", settings().text(R.id.statusText))
        }
    }

    @Test
    fun saveWritesEveryInputAndANewPortListens() {
        listenOnFreePort()
        val newPort = ServerSocket(0).use { it.localPort }
        val s = settings()
        // The port's spaces are trimmed, a blank currency is stored as RM, 500 thank-you seconds
        // as 120, a non-number entry time as 6, and an exit timeout of 5 as 10.
        s.type(" $newPort ", "Lane 3", "  ", "500", "x", "5")
        s.findViewById<CheckBox>(R.id.keepScreenOnCheck).isChecked = false
        s.findViewById<CheckBox>(R.id.showFooterCheck).isChecked = false
        s.findViewById<TextView>(R.id.saveButton).performClick()

        // showDuration is not touched on the form and stays true.
        assertEquals(listOf<Any>(newPort, "Lane 3", "RM", 120, 6, 10, false, true, false), with(prefs) {
            listOf(listenPort, deviceName, currency, thankYouSeconds, entrySeconds, exitTimeoutSeconds, keepScreenOn, showDuration, showFooter)
        })
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
        assertTrue(s.isFinishing)
        // After saving, the server listens on the new port, and a ping's ack carries the new
        // device name.
        awaitServer { it.listening && it.port == newPort }
        Host(newPort).use { assertEquals("Lane 3", it.send("""{"type":"ping"}""").getString("device")) }
    }

    @Test
    fun aRestartWhileTheLastPortIsStillBindingLeavesOnlyTheNewPortListening() {
        // Two ports are reserved and then released, so both are free when the server takes them.
        val (oldPort, newPort) = ServerSocket(0).use { a -> ServerSocket(0).use { b -> a.localPort to b.localPort } }
        // The callbacks do nothing; only the sockets are checked.
        val server = LcdServer({ _, _ -> }, { })
        server.start(oldPort)
        // The second start comes straight after the first, while the first bind may still be in
        // progress.
        server.start(newPort)
        // Gives the server time to settle before both ports are probed.
        Thread.sleep(200)
        Socket("127.0.0.1", newPort).close()
        // The old port refuses connections, so only the new bind remains.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", oldPort) }
        server.stop()
    }

    @Test
    fun aBlankNameFallsBackAndReachesTheAcksWhileANonNumberKeepsThePort() {
        val port = listenOnFreePort()
        prefs.deviceName = "Lane 4"
        Host(port).use { host ->
            val s = settings()
            // 80a is not a number, so the port is kept; the blank name falls back to the default
            // name, which the next ack reports.
            s.type("80a", "  ")
            s.findViewById<TextView>(R.id.saveButton).performClick()
            assertEquals(port, prefs.listenPort)
            assertEquals("EvdaLio LCD", host.send("""{"type":"ping"}""").getString("device"))
        }
    }

    @Test
    fun testSavesThenShowsTheSelfTestExitScreenForSixSeconds() {
        val main = Robolectric.setupActivity(MainActivity::class.java)
        val s = settings()
        // Test saves the typed values first, so the demo screen uses SGD.
        s.type("${prefs.listenPort}", "Lane 5", "SGD")
        s.findViewById<TextView>(R.id.testButton).performClick()
        assertTrue(s.isFinishing)
        // The self-test shows plate WMW 1234, 5.00 in the saved currency, and 135 minutes as 2 h
        // 15 min.
        assertEquals(listOf("WMW 1234", "SGD 5.00", "Parked 2 h 15 min"),
            listOf(R.id.plateText, R.id.headlineText, R.id.subText).map { main.text(it) })
        // The screen holds for 6 s: still exit at 5999 ms and idle at 6000.
        advance(5_999)
        assertEquals(Screen.EXIT, LcdApp.controller().currentViewState().screen)
        advance(1)
        assertEquals(Screen.IDLE, LcdApp.controller().currentViewState().screen)
    }

    @Test
    fun choosesAndResetsTheIdleImage() {
        val s = settings()
        val choose = s.findViewById<TextView>(R.id.chooseImageButton)
        // With checkActivities on, starting an intent that no activity resolves fails, which leads
        // to the no-picker toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        choose.performClick()
        assertEquals("No app can pick an image on this device", ShadowToast.getTextOfLatestToast())

        // With the check off, the request is recorded, and a result is fed back through
        // receiveResult.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        choose.performClick()
        val request = shadowOf(s).nextStartedActivityForResult.intent
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT, "image/*"), listOf(request.action, request.type))
        shadowOf(s).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picker.test/image/1")))
        assertEquals("content://picker.test/image/1", prefs.idleImageUri)
        assertEquals("Idle image: content://picker.test/image/1", s.text(R.id.idleImageText))

        // Reset sets the stored URI back to null and the label to the bundled default.
        s.findViewById<TextView>(R.id.resetImageButton).performClick()
        assertNull(prefs.idleImageUri)
        assertEquals("Idle image reset to the bundled default", ShadowToast.getTextOfLatestToast())
        assertEquals("Idle image: bundled default", s.text(R.id.idleImageText))
    }
}
