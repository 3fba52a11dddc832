package com.evdalio.lcd

/**
 * The screens the host can tell the LCD to show.
 */
enum class Screen {
    IDLE,
    ENTRY,
    EXIT,
    THANKYOU;

    /** Lowercase wire name used in ACKs. */
    val wire: String get() = name.lowercase()

    companion object {
        /** Tolerant parse: accepts "thank-you", "thankyou", case-insensitive. */
        fun parse(raw: String?): Screen? = when (raw?.trim()?.lowercase()) {
            "idle" -> IDLE
            "entry" -> ENTRY
            "exit" -> EXIT
            "thankyou", "thank-you", "thank_you", "thanks" -> THANKYOU
            else -> null
        }
    }
}
