/*
 * Checks that the two boot broadcasts start MainActivity with FLAG_ACTIVITY_NEW_TASK and that an
 * unrelated action starts nothing. The boot broadcasts go through the application, so the receiver
 * is found by the system, while the negative case calls onReceive directly.
 */
package com.evdalio.lcd

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 15: the panel starts when the device boots. */
@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    @Test
    fun bootStartsThePanelInANewTaskAndOtherActionsDoNot() {
        val app = RuntimeEnvironment.getApplication()
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON")) {
            app.sendBroadcast(Intent(action))
            // Runs the main looper so the broadcast is delivered before the started activity is
            // read.
            idle()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component?.className)
            // Masking with the flag passes as long as NEW_TASK is set, whatever other flags the
            // intent carries.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
