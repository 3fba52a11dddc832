package com.evdalio.lcd

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat

/**
 * The customer-facing panel: up to three text lines (plate, headline, sub line)
 * or the idle image. The only interactive part is a hidden tap zone that opens
 * the settings screen.
 */
class MainActivity : AppCompatActivity(), DisplayController.Listener {

    private lateinit var controller: DisplayController

    private lateinit var root: FrameLayout

    private lateinit var idleImage: ImageView

    private lateinit var panel: LinearLayout

    private lateinit var plateText: AppCompatTextView
    private lateinit var headlineText: AppCompatTextView
    private lateinit var subText: AppCompatTextView

    private lateinit var footerText: AppCompatTextView
    private lateinit var secretTapZone: View

    // Secret settings entry: rapid taps on the hidden tap zone.
    private var tapCount = 0
    private var firstTapAt = 0L

    private var lastBarMode: Boolean? = null
    private var lastSizeKey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        controller = LcdApp.controller()

        root = findViewById(R.id.root)
        idleImage = findViewById(R.id.idleImage)
        panel = findViewById(R.id.panel)
        plateText = findViewById(R.id.plateText)
        headlineText = findViewById(R.id.headlineText)
        subText = findViewById(R.id.subText)
        footerText = findViewById(R.id.footerText)
        secretTapZone = findViewById(R.id.secretTapZone)

        secretTapZone.setOnClickListener { registerSecretTap() }

        // Re-derive fit + bar-mode whenever the surface settles at a new size.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, ol, ot, or, ob ->
            if (right - left != or - ol || bottom - top != ob - ot) applyResponsiveLayout()
        }
    }

    override fun onStart() {
        super.onStart()
        controller.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        controller.removeListener(this)
    }

    override fun onResume() {
        super.onResume()
        applyScreenOnFlag()
        applyResponsiveLayout()
        onViewState(controller.currentViewState())
        onServerState(controller.currentServerState())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enterImmersiveMode()
    }

    // ------------------------------------------------------------------ listener

    override fun onViewState(state: ViewState) {
        runOnUiThread {
            val isIdle = state.screen == Screen.IDLE
            idleImage.visibility = if (isIdle) View.VISIBLE else View.GONE
            panel.visibility = if (isIdle) View.GONE else View.VISIBLE
            // Footer (device name / IP / connection state) shows only while the
            // idle image is up, and only when enabled in settings.
            footerText.visibility =
                if (isIdle && controller.prefs.showFooter) View.VISIBLE else View.GONE

            if (isIdle) {
                loadIdleImage()
                return@runOnUiThread
            }

            bindLine(plateText, state.plate)
            bindLine(headlineText, state.headline)
            // In the short two-column bar mode there is no height to spare, so
            // the sub line is dropped there.
            bindLine(subText, if (lastBarMode == true) null else state.sub)

            // Accent the headline per screen meaning.
            val accent = when {
                state.screen == Screen.EXIT && state.headline == getString(R.string.screen_free) ->
                    getColor(R.color.accent_free)
                state.screen == Screen.EXIT -> getColor(R.color.accent_fare)
                state.screen == Screen.THANKYOU -> getColor(R.color.accent_free)
                else -> getColor(R.color.accent_welcome)
            }
            headlineText.setTextColor(accent)
        }
    }

    override fun onServerState(state: LcdServer.State) {
        runOnUiThread {
            val live = when {
                state.error != null -> getString(R.string.footer_error, state.error)
                !state.listening -> getString(R.string.footer_not_listening)
                state.clients > 0 -> getString(R.string.footer_connected, state.clients)
                else -> getString(R.string.footer_waiting)
            }
            val ip = NetUtils.primaryIpv4(this) ?: getString(R.string.footer_no_ip)
            footerText.text = getString(
                R.string.footer_format, controller.prefs.deviceName, ip, state.port, live
            )
        }
    }

    /** Show a header line only when it carries text; collapse the slot otherwise. */
    private fun bindLine(view: AppCompatTextView, value: String?) {
        if (value.isNullOrBlank()) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.text = value
        }
    }

    // ------------------------------------------------------------- idle image

    private fun loadIdleImage() {
        val uriStr = controller.prefs.idleImageUri
        if (!uriStr.isNullOrBlank()) {
            try {
                idleImage.setImageURI(Uri.parse(uriStr))
                if (idleImage.drawable != null) return
                // Nothing could be decoded from that URI.
                throw IllegalStateException("image not readable")
            } catch (e: Exception) {
                Log.w(TAG, "idle image $uriStr unusable, falling back to bundled: ${e.message}")
                // fall through to bundled default
            }
        }
        idleImage.setImageResource(R.drawable.idle_default)
    }

    // --------------------------------------------------------- responsive layout

    /**
     * Decides the panel's orientation from the live surface size (aspect ratio),
     * and computes explicit integer sp caps for autosize.
     */
    private fun applyResponsiveLayout() {
        val w = root.width
        val h = root.height
        if (w == 0 || h == 0) return // not laid out yet

        // Skip the re-layout work if neither the bar mode nor the size changed.
        val sizeKey = "${w}x${h}"
        val barMode = w.toFloat() / h >= BAR_ASPECT_THRESHOLD
        if (barMode == lastBarMode && sizeKey == lastSizeKey) return
        lastBarMode = barMode
        lastSizeKey = sizeKey

        // Autosize maxima are integer sp derived from the surface height in pixels.
        val scaledDensity = resources.displayMetrics.scaledDensity
        fun pxToSp(px: Float): Int = (px / scaledDensity).toInt().coerceAtLeast(MIN_TEXT_SP)

        if (barMode) {
            panel.orientation = LinearLayout.HORIZONTAL
            // Two equal columns, with a gutter between them so a wide
            // bar never looks stretched or glued down the middle.
            val gutterPx = (w * BAR_GUTTER_FRACTION).toInt()
            setRowParams(plateText, weight = 1f, marginEnd = gutterPx)
            setRowParams(headlineText, weight = 1f, marginStart = gutterPx)
            subText.visibility = View.GONE
            val barMax = pxToSp(h * 0.62f)
            autoSize(plateText, barMax)
            autoSize(headlineText, barMax)
        } else {
            panel.orientation = LinearLayout.VERTICAL
            // Vertical stack. Headline gets the extra weight so it reads as the
            // "main" line on tall screens.
            setColumnParams(plateText, weight = 1.0f)
            setColumnParams(headlineText, weight = 1.35f)
            setColumnParams(subText, weight = 0.55f)
            autoSize(plateText, pxToSp(h * 0.24f))
            autoSize(headlineText, pxToSp(h * 0.32f))
            autoSize(subText, pxToSp(h * 0.09f))
        }
        // Re-bind text so visibility flips (bar mode hides subText) take
        // effect immediately even between payloads.
        onViewState(controller.currentViewState())
    }

    private fun setRowParams(view: View, weight: Float, marginStart: Int = 0, marginEnd: Int = 0) {
        val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight)
        lp.marginStart = marginStart
        lp.marginEnd = marginEnd
        view.layoutParams = lp
    }

    private fun setColumnParams(view: View, weight: Float) {
        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, weight
        )
    }

    /** Uniform autosize with explicit integer sp bounds. */
    private fun autoSize(view: AppCompatTextView, maxSp: Int) {
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            view,
            MIN_TEXT_SP,
            maxSp.coerceAtLeast(MIN_TEXT_SP + 1),
            AUTO_SIZE_STEP_SP,
            TypedValue.COMPLEX_UNIT_SP,
        )
    }

    // ---------------------------------------------------------------- window

    private fun applyScreenOnFlag() {
        if (controller.prefs.keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // Wake the display if it slept, and keep showing over the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    private fun enterImmersiveMode() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            )
    }

    // -------------------------------------------- operator-only settings entry

    private fun registerSecretTap() {
        val now = SystemClock.elapsedRealtime()
        if (now - firstTapAt > SECRET_TAP_WINDOW_MS) {
            tapCount = 0
            firstTapAt = now
        }
        tapCount++
        val remaining = SECRET_TAPS_REQUIRED - tapCount
        if (remaining <= 0) {
            tapCount = 0
            firstTapAt = 0L
            startActivity(Intent(this, SettingsActivity::class.java))
        } else if (remaining <= 2) {
            // Light feedback once the gesture is close to completing.
            Toast.makeText(this, getString(R.string.secret_tap_hint, remaining), Toast.LENGTH_SHORT)
                .show()
        }
    }

    private companion object {
        const val TAG = "MainActivity"
        const val SECRET_TAPS_REQUIRED = 5
        const val SECRET_TAP_WINDOW_MS = 4_000L

        /** aspect (w/h) at or above this is a two-column bar panel. */
        const val BAR_ASPECT_THRESHOLD = 3.0f

        /** gutter between the two bar columns, as a fraction of display width. */
        const val BAR_GUTTER_FRACTION = 0.03f

        /** floor for any single visible text line's autosize maximum. */
        const val MIN_TEXT_SP = 10

        /** autosize granularity, in sp. */
        const val AUTO_SIZE_STEP_SP = 1
    }
}
