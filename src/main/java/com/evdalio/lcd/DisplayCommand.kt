package com.evdalio.lcd

/**
 * One instruction for the display.
 */
data class DisplayCommand(
    val seq: Long,
    val screen: Screen,
    val plate: String?,
    val amountCents: Int?,
    val currency: String?,
    val durationMinutes: Int?,
    val free: Boolean,
    val message: String?,
    /** Override for how long to hold this screen before returning to idle (ms). null = default. */
    val holdMs: Long?,
)
