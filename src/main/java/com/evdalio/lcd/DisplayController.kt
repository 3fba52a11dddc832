/*
 * Turns messages from an LcdServer into ViewState values, pushes them to registered listeners and
 * schedules a return to the idle screen. Both server callbacks are re-posted to a main-looper
 * Handler, so inbound commands, server-state updates and the idle timer run on the main thread. At
 * most one idle runnable is pending, because each applied command cancels the previous one before
 * arming a new one. The latest view and server state are kept so late listeners can be brought up
 * to date.
 */
package com.evdalio.lcd

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Owns the server, decides what the screen shows for each inbound command,
 * runs the auto-idle timer, and exposes observable state to listeners.
 *
 * Held as a process-wide singleton by [LcdApp].
 */
class DisplayController(context: Context) {

    interface Listener {
        fun onViewState(state: ViewState)
        fun onServerState(state: LcdServer.State)
    }

    private val appContext: Context = context.applicationContext
    val prefs = Prefs(appContext)
    private val main = Handler(Looper.getMainLooper())

    private var state: ViewState = ViewState(Screen.IDLE)
    private var serverState: LcdServer.State = LcdServer.State(false, prefs.listenPort, 0)
    private var idleFallback: Runnable? = null
    private val listeners = mutableSetOf<Listener>()

    /**
     * The second callback stores the newest server state before notifying, so addListener can
     * replay it. Listeners are copied with toList so one that removes itself mid-callback does not
     * disturb the loop.
     */
    private val server: LcdServer = LcdServer(
        { inbound, peer -> main.post { handle(inbound, peer) } },
        { s -> main.post { serverState = s; listeners.toList().forEach { it.onServerState(s) } } },
    )

    fun start() {
        // The device name is assigned before start so the listener that starts uses the current
        // preference; restartServer repeats the same order.
        server.deviceName = prefs.deviceName
        server.start(prefs.listenPort)
    }

    /** Restart the listener with the current port and device name. */
    fun restartServer() {
        server.deviceName = prefs.deviceName
        server.start(prefs.listenPort)
    }

    fun addListener(l: Listener) {
        listeners.add(l)
        // A new listener gets the current view and server state at once instead of waiting for the
        // next change.
        l.onViewState(state)
        l.onServerState(serverState)
    }

    fun removeListener(l: Listener) { listeners.remove(l) }

    fun currentViewState(): ViewState = state
    fun currentServerState(): LcdServer.State = serverState

    private fun handle(inbound: Inbound, peer: String) {
        when (inbound) {
            is Inbound.Ping -> Log.d(TAG, "ping from $peer")
            is Inbound.Bad -> Log.w(TAG, "bad frame from $peer: ${inbound.reason}")
            is Inbound.Show -> apply(inbound.command)
        }
    }

    private fun apply(cmd: DisplayCommand) {
        val view = render(cmd)
        setState(view)

        // (Re)arm the auto-return-to-idle timer for screens that aren't themselves idle.
        cancelIdleFallback()
        if (view.screen != Screen.IDLE) {
            val hold = cmd.holdMs ?: defaultHoldMs(view.screen)
            scheduleIdle(hold)
        }
    }

    private fun render(cmd: DisplayCommand): ViewState = when (cmd.screen) {
        Screen.IDLE -> ViewState(Screen.IDLE)

        Screen.ENTRY -> ViewState(
            screen = Screen.ENTRY,
            plate = cmd.plate,
            headline = cmd.message ?: appContext.getString(R.string.screen_welcome),
            sub = appContext.getString(R.string.screen_entered_at, clock()),
        )

        Screen.EXIT -> {
            // A null amount with free false is not free and falls through to money, which prints
            // 0.00; an amount of -50 shows the free text.
            val isFree = cmd.free || (cmd.amountCents != null && cmd.amountCents <= 0)
            ViewState(
                screen = Screen.EXIT,
                plate = cmd.plate,
                headline = cmd.message ?: if (isFree) appContext.getString(R.string.screen_free) else money(cmd.amountCents, cmd.currency),
                sub = if (prefs.showDuration) duration(cmd.durationMinutes) else null,
            )
        }

        Screen.THANKYOU -> ViewState(
            screen = Screen.THANKYOU,
            plate = cmd.plate,
            headline = cmd.message ?: appContext.getString(R.string.screen_thank_you),
            sub = appContext.getString(R.string.screen_drive_safely),
        )
    }

    /** Default on-screen hold per screen, from prefs. 0 = stay until next command. */
    private fun defaultHoldMs(screen: Screen): Long = when (screen) {
        Screen.ENTRY -> prefs.entrySeconds * 1000L
        Screen.EXIT -> prefs.exitTimeoutSeconds * 1000L
        Screen.THANKYOU -> prefs.thankYouSeconds * 1000L
        Screen.IDLE -> 0L
    }

    private fun scheduleIdle(delayMs: Long) {
        // Zero or negative, for example holdMs 0, keeps the screen until the next command.
        if (delayMs <= 0) return
        val r = Runnable {
            // The runnable clears its own reference so a later cancel finds nothing pending.
            idleFallback = null
            setState(ViewState(Screen.IDLE))
        }
        idleFallback = r
        main.postDelayed(r, delayMs)
    }

    private fun cancelIdleFallback() {
        idleFallback?.let { main.removeCallbacks(it) }
        idleFallback = null
    }

    private fun setState(next: ViewState) {
        state = next
        listeners.toList().forEach { it.onViewState(next) }
    }

    // --- formatting ---

    private fun money(cents: Int?, currency: String?): String {
        // A null or blank currency falls back to the preference.
        val cur = currency?.takeIf { it.isNotBlank() } ?: prefs.currency
        // Locale.US fixes the dot separator; 500 cents with currency X gives "X 5.00".
        return String.format(Locale.US, "%s %.2f", cur, (cents ?: 0) / 100.0)
    }

    private fun duration(minutes: Int?): String? {
        // A null or negative duration gives no subtitle.
        if (minutes == null || minutes < 0) return null
        // 135 minutes gives h 2, m 15 and the hours-and-minutes string; 45 minutes gives h 0 and
        // the minutes-only string.
        val h = minutes / 60
        val m = minutes % 60
        return if (h > 0) appContext.getString(R.string.duration_hours_minutes, h, m)
        else appContext.getString(R.string.duration_minutes, m)
    }

    private fun clock(): String {
        val sdf = SimpleDateFormat("HH:mm", Locale.US)
        // An unrecognized zone ID makes TimeZone.getTimeZone fall back to GMT.
        sdf.timeZone = TimeZone.getTimeZone(prefs.timeZone)
        return sdf.format(Date())
    }

    /** Local self-test: renders a sample exit screen. */
    fun showSelfTest() {
        // Goes through apply, so it replaces the current screen, cancels any pending fallback and
        // returns to idle after 6 s.
        apply(
            DisplayCommand(
                seq = 0,
                screen = Screen.EXIT,
                plate = "WMW 1234",
                amountCents = 500,
                currency = null,
                durationMinutes = 135,
                free = false,
                message = null,
                holdMs = 6_000,
            ),
        )
    }

    private companion object {
        const val TAG = "DisplayController"
    }
}
