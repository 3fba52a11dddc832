/*
 * Exercises MainActivity on its own: the idle screen and its stored or bundled image, the footer
 * that follows server state, the layout on a wide short bar, the window flags and the hidden
 * five-tap way into settings. The activity is built lazily on first use, so a test can change
 * prefs first. Prefs the activity reads on resume are applied by pausing and resuming the same
 * controller. Server states come either from the real server through awaitServer or are pushed
 * straight into onServerState.
 */
package com.evdalio.lcd

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs 1 and 6 to 10: the panel itself. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs get() = LcdApp.controller().prefs
    /**
     * Lazy, so prefs written earlier in a test are in place at setup, and the activity field and
     * the pause/resume calls share this one controller.
     */
    private val activityController by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { activityController.get() }
    private fun footer() = activity.findViewById<TextView>(R.id.footerText)
    private fun idleWidth() = activity.findViewById<ImageView>(R.id.idleImage).drawable.intrinsicWidth

    @Test
    fun startsOnTheIdleScreenWithTheServerOnTheStoredPort() {
        assertTrue(activity.findViewById<View>(R.id.idleImage).isShown)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.panel).visibility)
        // The bundled idle drawable reports a width of 48, which tells it apart from the 7-wide
        // test bitmap below.
        assertEquals(48, idleWidth())
        // A bind error is accepted as well as listening, since port 7070 may already be taken on
        // the machine running the tests.
        awaitServer { it.port == 7070 && (it.listening || it.error != null) }
        // The expected text uses the same fallback as the footer when no IPv4 address is found.
        val ip = NetUtils.primaryIpv4(activity) ?: "no IP address"
        // Only the prefix is compared, because the status at the end depends on whether the bind
        // succeeded.
        assertTrue(footer().text.toString(), footer().text.startsWith("EvdaLio LCD · $ip · port 7070 · "))
        assertTrue(footer().isShown)
    }

    @Test
    fun footerShowsTheLiveServerState() {
        val port = listenOnFreePort()
        val ip = NetUtils.primaryIpv4(activity) ?: "no IP address"
        assertEquals("EvdaLio LCD · $ip · port $port · waiting for host", footer().text.toString())
        Host(port).use {
            awaitServer { it.clients == 1 }
            assertTrue(footer().text.endsWith("port $port · 1 connected"))
        }
        // Holding a ServerSocket open on the port makes the server's bind fail, which drives the
        // footer to its error text.
        ServerSocket(0).use { taken ->
            prefs.listenPort = taken.localPort
            LcdApp.controller().restartServer()
            awaitServer { it.error != null }
            assertTrue(footer().text.endsWith(
                "port ${taken.localPort} · error: Port ${taken.localPort} is already in use by another app on this panel."))
        }
        // A state pushed straight into the callback replaces the footer text without any server on
        // that port.
        activity.onServerState(LcdServer.State(listening = false, port = 7070, clients = 0))
        assertTrue(footer().text.endsWith("port 7070 · not listening"))

        prefs.showFooter = false
        // Pause and resume make the activity read showFooter again.
        activityController.pause().resume()
        assertEquals(View.GONE, footer().visibility)
    }

    @Test
    fun idleShowsTheStoredImageOrFallsBackToTheBundledOne() {
        val png = ByteArrayOutputStream()
        // A 7 x 5 PNG is served for the picked URI through the shadow content resolver, so a width
        // of 7 proves the stored image was loaded.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val picked = Uri.parse("content://picker.test/image/1")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(picked, ByteArrayInputStream(png.toByteArray()))
        prefs.idleImageUri = picked.toString()
        assertEquals(7, idleWidth())

        // No stream is registered for this URI, so it cannot be opened, and after resume the
        // bundled 48-wide image is back.
        prefs.idleImageUri = "content://picker.test/image/2"
        activityController.pause().resume()
        assertEquals(48, idleWidth())
    }

    /**
     * The qualifiers give a 900 x 240 dp screen. On it the panel lays out horizontally, the sub
     * line is hidden and the plate autosizes uniformly up to 148.
     */
    @Test
    @Config(qualifiers = "w900dp-h240dp")
    fun aWideBarShowsPlateAndHeadlineSideBySide() {
        Host(listenOnFreePort()).use { it.send("""{"screen":"exit","plate":"ABC1234","amountCents":1250,"durationMinutes":93}""") }
        val plate = activity.findViewById<TextView>(R.id.plateText)
        assertEquals(LinearLayout.HORIZONTAL, activity.findViewById<LinearLayout>(R.id.panel).orientation)
        assertEquals(listOf(true, true, false), listOf(R.id.plateText, R.id.headlineText, R.id.subText).map { activity.findViewById<View>(it).isShown })
        assertEquals(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM, TextViewCompat.getAutoSizeTextType(plate))
        assertEquals(148, TextViewCompat.getAutoSizeMaxTextSize(plate))
    }

    @Test
    fun windowKeepsTheScreenOnShowsOverTheLockScreenAndGoesImmersive() {
        // Kept as a lambda so the flag can be read again after the pref changes.
        val keepOn = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        assertTrue(keepOn())
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        // The immersive flag is checked only after the window is given focus.
        activityController.windowFocusChanged(true)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)

        prefs.keepScreenOn = false
        activityController.pause().resume()
        assertFalse(keepOn())
    }

    @Test
    fun fiveQuickTapsOnTheHiddenZoneOpenSettings() {
        val zone = activity.findViewById<View>(R.id.secretTapZone)
        // After three taps the toast says 2 more and after four it says 1 more, so five taps open
        // settings.
        repeat(3) { zone.performClick() }
        assertEquals("2 more tap(s) to open settings", ShadowToast.getTextOfLatestToast())
        zone.performClick()
        assertEquals("1 more tap(s) to open settings", ShadowToast.getTextOfLatestToast())
        // Waiting 5 seconds resets the count, so the next tap counts as the first and opens
        // nothing; four more taps then make five and start SettingsActivity.
        advance(5_000)
        zone.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        repeat(4) { zone.performClick() }
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
