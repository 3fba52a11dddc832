/*
 * Unit-tests Protocol.parse and Screen.parse without Android. Bad input becomes Inbound.Bad with
 * the frame's seq and a reason string, and good input becomes Show or Ping.
 */
package com.evdalio.lcd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProtocolTest {

    @Test
    fun badFramesNameTheirReasonAndSeq() {
        // Seq is 0 when the line is blank or is not JSON, since no seq can be read.
        assertEquals(Inbound.Bad(0, "empty_line"), Protocol.parse("  "))
        assertEquals(Inbound.Bad(0, "bad_json"), Protocol.parse("{\"seq\":1,"))
        // The version is read from either v or version, and the reason carries the number it
        // found.
        assertEquals(Inbound.Bad(3, "unsupported_version_2"), Protocol.parse("""{"v":2,"seq":3,"screen":"exit"}"""))
        assertEquals(Inbound.Bad(3, "unsupported_version_0"), Protocol.parse("""{"version":0,"seq":3}"""))
        assertEquals(Inbound.Bad(4, "unknown_type_beep"), Protocol.parse("""{"type":"beep","seq":4}"""))
        // A show frame with no screen is rejected as unknown_screen.
        assertEquals(Inbound.Bad(5, "unknown_screen"), Protocol.parse("""{"type":"show","seq":5}"""))
    }

    @Test
    fun keysAreReadInEitherSpelling() {
        val snake = Protocol.parse(
            """{"seq":9,"screen":"exit","plate_number":"A1","fee_cents":50,"duration_minutes":5,"is_free":true,"hold_ms":100}"""
        )
        assertEquals(Inbound.Show(DisplayCommand(9, Screen.EXIT, "A1", 50, null, 5, true, null, 100)), snake)
        val camel = Protocol.parse(
            """{"seq":9,"screen":"exit","plateNumber":"A1","feeCents":50,"durationMinutes":5,"isFree":true,"holdMs":100,"message":" "}"""
        )
        // The whitespace-only message in the camel frame parses the same as no message, so both
        // frames compare equal.
        assertEquals(snake, camel)
        // Type names are matched ignoring case.
        assertEquals(Inbound.Ping(2), Protocol.parse("""{"type":"PING","seq":2}"""))
    }

    @Test
    fun screenNamesAreParsedTolerantly() {
        // Case, hyphens, underscores and surrounding spaces are ignored, and thanks is also
        // accepted.
        listOf("thankyou", "thank-you", "Thank_You", " thanks ").forEach { assertEquals(Screen.THANKYOU, Screen.parse(it)) }
        assertEquals(Screen.ENTRY, Screen.parse("ENTRY"))
        assertNull(Screen.parse("lobby"))
        assertNull(Screen.parse(null))
    }
}
