package com.evdalio.lcd

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start, not a test: Robolectric stands in for the device and hosts the app (LcdApp from the
 * manifest, MainActivity set up and resumed) for -Dseconds seconds (default 60), pumping the main
 * looper in step with the wall clock and printing each change of what the panel shows.
 * Surefire's default includes skip it; run it with `mvn -B -q test -Dtest=RunPanel -Dseconds=60`.
 */
@RunWith(RobolectricTestRunner::class)
class RunPanel {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + System.getProperty("seconds", "60").toLong() * 1000
        var shown = ""
        var tick = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            advance(now - tick)
            tick = now
            val lines = listOf(R.id.plateText, R.id.headlineText, R.id.subText, R.id.footerText)
                .map { activity.findViewById<TextView>(it) }
                .filter { it.isShown }
                .joinToString(" | ") { it.text }
            val next = "[${LcdApp.controller().currentViewState().screen.wire}] $lines"
            if (next != shown) println(next)
            shown = next
        }
    }
}
