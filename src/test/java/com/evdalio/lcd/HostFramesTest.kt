/*
 * Drives MainActivity from a real TCP client. Each test opens the activity, moves the server to a
 * free port and connects a Host, then sends JSON frames and checks the acks, the texts shown, the
 * headline colour and the controller's screen. Host.send pumps the main looper after each ack, so
 * view checks made right after a send see that frame's effect. Hold times are checked by advancing
 * the looper clock, and stored prefs are changed between frames to show they apply to the next
 * frame.
 */
package com.evdalio.lcd

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Jobs 2 to 5: a host drives the panel over TCP. */
@RunWith(RobolectricTestRunner::class)
class HostFramesTest {
    private lateinit var activity: MainActivity
    private lateinit var host: Host
    /**
     * A getter, so each access reads the controller's current prefs rather than an object captured
     * when the test class was built.
     */
    private val prefs get() = LcdApp.controller().prefs

    @Before
    fun connect() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity is built first, then the server is moved to a free port before the host
        // connects.
        host = Host(listenOnFreePort())
    }

    @After
    fun close() = host.close()

    /**
     * Gives null for a view that is not shown, so a list such as [null, "Free", null] checks
     * visibility and text in one comparison.
     */
    private fun shown(): List<String?> = listOf(R.id.plateText, R.id.headlineText, R.id.subText)
        .map { activity.findViewById<TextView>(it) }
        .map { if (it.isShown) it.text.toString() else null }

    private fun headlineColor() = activity.findViewById<TextView>(R.id.headlineText).currentTextColor
    private fun screen() = LcdApp.controller().currentViewState().screen

    @Test
    fun showsEachScreenFromTheHost() {
        prefs.timeZone = "Pacific/Kiritimati"
        val clock = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("Pacific/Kiritimati") }
        // The minute is read both before and after the send, so the check still passes if the
        // clock rolls over between the two reads.
        val before = clock.format(Date())
        val ack = host.send("""{"v":1,"seq":7,"type":"show","screen":"entry","plate":"ABC1234"}""")
        // The ack echoes v, seq 7 and the parsed screen, and carries the default device name.
        assertEquals("""{"v":1,"type":"ack","seq":7,"ok":true,"screen":"entry","device":"EvdaLio LCD"}""", ack.toString())
        val (plate, headline, sub) = shown()
        assertEquals(listOf("ABC1234", "Welcome"), listOf(plate, headline))
        assertTrue(sub, sub == "Entered at $before" || sub == "Entered at ${clock.format(Date())}")
        assertEquals(activity.getColor(R.color.accent_welcome), headlineColor())

        // Snake-case keys and a frame with no v or type still display: 1250 cents shows as RM
        // 12.50, and 93 minutes as 1 h 33 min (93 = 60 + 33).
        host.send("""{"seq":8,"screen":"exit","plate_number":"ABC1234","amount_cents":1250,"duration_minutes":93}""")
        assertEquals(listOf("ABC1234", "RM 12.50", "Parked 1 h 33 min"), shown())
        assertEquals(activity.getColor(R.color.accent_fare), headlineColor())
        assertEquals(LinearLayout.VERTICAL, activity.findViewById<LinearLayout>(R.id.panel).orientation)

        // The name Thank-You is normalised to thankyou in the ack.
        assertEquals("thankyou", host.send("""{"seq":9,"screen":"Thank-You","plateNumber":"ABC1234"}""").getString("screen"))
        assertEquals(listOf("ABC1234", "Thank you", "Drive safely"), shown())
        assertEquals(activity.getColor(R.color.accent_free), headlineColor())
    }

    @Test
    fun exitShowsFreeOrFeeAndDurationByTheRules() {
        // free:true wins over amountCents 900, so the headline reads Free while the 45-minute
        // duration is still shown.
        host.send("""{"screen":"exit","free":true,"amountCents":900,"durationMinutes":45}""")
        assertEquals(listOf(null, "Free", "Parked 45 min"), shown())
        assertEquals(activity.getColor(R.color.accent_free), headlineColor())
        // Zero cents also shows Free, and with no duration in the frame the sub line is hidden.
        host.send("""{"screen":"exit","amountCents":0}""")
        assertEquals(listOf(null, "Free", null), shown())
        // A message replaces the fare in the headline.
        host.send("""{"screen":"exit","amountCents":5,"currency":"$","message":"Insert card"}""")
        assertEquals(listOf(null, "Insert card", null), shown())
        // 5 cents formats as 0.05 after the frame's currency and a space.
        host.send("""{"screen":"exit","amountCents":5,"currency":"$"}""")
        assertEquals("$ 0.05", shown()[1])

        // The stored currency applies when the frame has none, and showDuration false hides the
        // duration line.
        prefs.currency = "SGD"
        prefs.showDuration = false
        host.send("""{"screen":"exit","amountCents":1250,"durationMinutes":93}""")
        assertEquals(listOf(null, "SGD 12.50", null), shown())
    }

    @Test
    fun returnsToIdleAfterHoldOrStoredSeconds() {
        // With holdMs 2000 the panel is still on entry at 1999 ms and back on idle at exactly
        // 2000.
        host.send("""{"screen":"entry","holdMs":2000}""")
        advance(1_999)
        assertEquals(Screen.ENTRY, screen())
        advance(1)
        assertEquals(Screen.IDLE, screen())

        // Without holdMs the exit screen uses the stored timeout: 30 s, so it still shows exit at
        // 29 999 ms and idle at 30 000.
        prefs.exitTimeoutSeconds = 30
        host.send("""{"screen":"exit"}""")
        advance(29_999)
        assertEquals(Screen.EXIT, screen())
        advance(1)
        assertEquals(Screen.IDLE, screen())

        host.send("""{"screen":"thanks"}""")
        // An idle frame returns to idle at once, without waiting for any timeout.
        assertEquals("idle", host.send("""{"type":"idle","seq":3}""").getString("screen"))
        assertEquals(Screen.IDLE, screen())
        assertTrue(activity.findViewById<View>(R.id.idleImage).isShown)
    }

    @Test
    fun pingIsAckedAndChangesNothing() {
        host.send("""{"screen":"exit","plate":"P1"}""")
        val ack = host.send("""{"type":"ping","seq":5}""")
        // The ping's ack reports idle although the panel keeps showing exit with plate P1, so this
        // ack field does not follow the view.
        assertEquals(listOf(5L, true, "idle"), listOf(ack.getLong("seq"), ack.getBoolean("ok"), ack.getString("screen")))
        assertEquals(Screen.EXIT, screen())
        assertEquals("P1", shown()[0])
    }

    @Test
    fun badFramesAreNackedAndOversizedOnesDropTheConnection() {
        // An unknown screen is nacked with the frame's seq and leaves the panel on idle; the
        // connection stays usable, as the next frame is acked ok.
        val nack = host.send("""{"seq":4,"screen":"lobby"}""")
        assertEquals(listOf(4L, false, "unknown_screen"), listOf(nack.getLong("seq"), nack.getBoolean("ok"), nack.getString("error")))
        assertEquals(Screen.IDLE, screen())
        assertTrue(host.send("""{"seq":5,"screen":"exit"}""").getBoolean("ok"))

        // 64 KiB plus one byte is over the frame limit; an error ack is still read back, and
        // awaitServer then waits for the client count to drop to zero.
        assertEquals("frame_too_large", host.send("x".repeat(64 * 1024 + 1)).getString("error"))
        awaitServer { it.clients == 0 }
    }
}
