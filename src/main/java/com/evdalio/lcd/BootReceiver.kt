/*
 * Starts MainActivity when a boot-completed or quickboot power-on broadcast arrives. A missing or
 * different action returns early, and a refused start is only logged.
 */
package com.evdalio.lcd

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Launches the display activity when the device finishes booting.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON"
        ) return

        Log.i(TAG, "boot completed — launching display")
        val launch = Intent(context, MainActivity::class.java).apply {
            // The receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(launch)
        } catch (e: Exception) {
            // Log rather than crash if the launch is refused.
            Log.w(TAG, "could not auto-launch on boot: ${e.message}")
        }
    }

    private companion object {
        const val TAG = "BootReceiver"
    }
}
