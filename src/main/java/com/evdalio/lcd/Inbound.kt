package com.evdalio.lcd

/**
 * An inbound message received by the display server.
 */
sealed class Inbound {
    data class Show(val command: DisplayCommand) : Inbound()
    data class Ping(val seq: Long) : Inbound()
    data class Bad(val seq: Long, val reason: String) : Inbound()
}
