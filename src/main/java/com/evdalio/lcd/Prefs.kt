/*
 * Keeps the display's settings in one private SharedPreferences file and exposes each setting as a
 * typed property. Each getter reads the stored value, or a default when nothing is stored. Each
 * setter normalises its input before writing it with apply(). Numbers are clamped to a range, and
 * strings are trimmed, with blank input replaced by the default. Getters do not re-clamp, so
 * whatever is stored is returned as is.
 */
package com.evdalio.lcd

import android.content.Context
import android.content.SharedPreferences

/**
 * All LCD settings, persisted as plain SharedPreferences.
 */
class Prefs(context: Context) {

    /**
     * The application context is used so that this holder never keeps a reference to a short-lived
     * Activity context.
     */
    private val sp = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Reads 7070 until a port is written; on write, 0 is stored as 1 and 70000 as 65535.
     */
    var listenPort: Int
        get() = sp.getInt(KEY_PORT, DEFAULT_PORT)
        set(v) = sp.edit().putInt(KEY_PORT, v.coerceIn(1, 65535)).apply()

    /** Friendly device name; blank input falls back to the default. */
    var deviceName: String
        get() = sp.getString(KEY_NAME, DEFAULT_NAME) ?: DEFAULT_NAME
        set(v) = sp.edit().putString(KEY_NAME, v.trim().ifEmpty { DEFAULT_NAME }).apply()

    /** Currency label, e.g. "RM", "$". */
    var currency: String
        get() = sp.getString(KEY_CURRENCY, DEFAULT_CURRENCY) ?: DEFAULT_CURRENCY
        set(v) = sp.edit().putString(KEY_CURRENCY, v.trim().ifEmpty { DEFAULT_CURRENCY }).apply()

    /** Optional idle-screen image URI. Null when none is set. */
    var idleImageUri: String?
        get() = sp.getString(KEY_IDLE_IMAGE, null)
        set(v) = sp.edit().putString(KEY_IDLE_IMAGE, v).apply()

    /**
     * Clamped to 1..120 seconds on write, so 0 is stored as 1 and 300 as 120.
     */
    var thankYouSeconds: Int
        get() = sp.getInt(KEY_THANKYOU_SECS, DEFAULT_THANKYOU_SECS)
        set(v) = sp.edit().putInt(KEY_THANKYOU_SECS, v.coerceIn(1, 120)).apply()

    var entrySeconds: Int
        get() = sp.getInt(KEY_ENTRY_SECS, DEFAULT_ENTRY_SECS)
        set(v) = sp.edit().putInt(KEY_ENTRY_SECS, v.coerceIn(1, 120)).apply()

    /**
     * Uses a wider range than the other timers: 5 is stored as 10, and 7200 as 3600.
     */
    var exitTimeoutSeconds: Int
        get() = sp.getInt(KEY_EXIT_TIMEOUT_SECS, DEFAULT_EXIT_TIMEOUT_SECS)
        set(v) = sp.edit().putInt(KEY_EXIT_TIMEOUT_SECS, v.coerceIn(10, 3600)).apply()

    /**
     * This flag and the two after it read as true until they are explicitly written.
     */
    var keepScreenOn: Boolean
        get() = sp.getBoolean(KEY_KEEP_SCREEN_ON, true)
        set(v) = sp.edit().putBoolean(KEY_KEEP_SCREEN_ON, v).apply()

    var showDuration: Boolean
        get() = sp.getBoolean(KEY_SHOW_DURATION, true)
        set(v) = sp.edit().putBoolean(KEY_SHOW_DURATION, v).apply()

    var showFooter: Boolean
        get() = sp.getBoolean(KEY_SHOW_FOOTER, true)
        set(v) = sp.edit().putBoolean(KEY_SHOW_FOOTER, v).apply()

    /** IANA time zone id. */
    var timeZone: String
        get() = sp.getString(KEY_TIMEZONE, DEFAULT_TIMEZONE) ?: DEFAULT_TIMEZONE
        set(v) = sp.edit().putString(KEY_TIMEZONE, v.trim().ifEmpty { DEFAULT_TIMEZONE }).apply()

    companion object {
        // Shared preference file name; changing it would drop stored settings.
        private const val FILE = "evdalio-lcd"
        // These strings are the stored key names, so renaming one makes its property fall back to
        // the default.
        private const val KEY_PORT = "listen_port"
        private const val KEY_NAME = "device_name"
        private const val KEY_CURRENCY = "currency"
        private const val KEY_IDLE_IMAGE = "idle_image_uri"
        private const val KEY_THANKYOU_SECS = "thankyou_seconds"
        private const val KEY_ENTRY_SECS = "entry_seconds"
        private const val KEY_EXIT_TIMEOUT_SECS = "exit_timeout_seconds"
        private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
        private const val KEY_SHOW_DURATION = "show_duration"
        private const val KEY_SHOW_FOOTER = "show_footer"
        private const val KEY_TIMEZONE = "time_zone"

        // The defaults are public constants, and each numeric default lies inside its setter's
        // clamp range (5 and 6 within 1..120, 180 within 10..3600).
        const val DEFAULT_PORT = 7070
        const val DEFAULT_NAME = "EvdaLio LCD"
        const val DEFAULT_CURRENCY = "RM"
        const val DEFAULT_TIMEZONE = "Asia/Kuala_Lumpur"
        const val DEFAULT_THANKYOU_SECS = 5
        const val DEFAULT_ENTRY_SECS = 6
        const val DEFAULT_EXIT_TIMEOUT_SECS = 180
    }
}
