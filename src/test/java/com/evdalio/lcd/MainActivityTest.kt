package com.evdalio.lcd

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnTheIdleScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(LcdApp.instance.controller === LcdApp.controller())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.idleImage).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.panel).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.footerText).visibility)
    }
}
