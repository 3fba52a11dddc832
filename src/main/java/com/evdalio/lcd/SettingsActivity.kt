package com.evdalio.lcd

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Settings screen:
 *
 *   * listen port
 *   * server name
 *   * operator texts (currency, thank-you, entry wait, auto-exit)
 *   * keep-screen-on and the two on-screen toggles
 *   * the idle-screen image
 *   * current network addresses and live server status
 *
 * Changing the port or the server name restarts the server.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Taken from the controller in onCreate, so edits made here go into the same preference object
     * the controller holds.
     */
    private lateinit var prefs: Prefs
    private lateinit var controller: DisplayController

    private lateinit var portInput: EditText
    private lateinit var nameInput: EditText
    private lateinit var currencyInput: EditText
    private lateinit var thankYouInput: EditText
    private lateinit var entryInput: EditText
    private lateinit var exitTimeoutInput: EditText
    private lateinit var keepScreenOnCheck: CheckBox
    private lateinit var showDurationCheck: CheckBox
    private lateinit var showFooterCheck: CheckBox
    private lateinit var networkText: TextView
    private lateinit var statusText: TextView
    private lateinit var idleImageText: TextView

    private companion object {
        /**
         * Request code that lets onActivityResult tell the image-picker result apart from any
         * other result.
         */
        const val REQ_PICK_IMAGE = 101
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        controller = LcdApp.controller()
        prefs = controller.prefs

        portInput = findViewById(R.id.portInput)
        nameInput = findViewById(R.id.nameInput)
        currencyInput = findViewById(R.id.currencyInput)
        thankYouInput = findViewById(R.id.thankYouInput)
        entryInput = findViewById(R.id.entryInput)
        exitTimeoutInput = findViewById(R.id.exitTimeoutInput)
        keepScreenOnCheck = findViewById(R.id.keepScreenOnCheck)
        showDurationCheck = findViewById(R.id.showDurationCheck)
        showFooterCheck = findViewById(R.id.showFooterCheck)
        networkText = findViewById(R.id.networkText)
        statusText = findViewById(R.id.statusText)
        idleImageText = findViewById(R.id.idleImageText)

        findViewById<Button>(R.id.chooseImageButton).setOnClickListener { pickIdleImage() }
        findViewById<Button>(R.id.resetImageButton).setOnClickListener {
            // Clearing the URI makes renderIdleImageState switch to the default-image text.
            prefs.idleImageUri = null
            renderIdleImageState()
            toast(getString(R.string.settings_image_reset))
        }
        findViewById<Button>(R.id.testButton).setOnClickListener {
            // Save first so the self-test reflects what is on screen now.
            save()
            controller.showSelfTest()
            finish()
        }
        findViewById<Button>(R.id.saveButton).setOnClickListener {
            save()
            toast(getString(R.string.settings_saved))
            finish()
        }

        // load runs only after all views are bound, because it writes into every input and
        // checkbox.
        load()
    }

    override fun onResume() {
        super.onResume()
        renderNetwork()
        renderStatus()
    }

    private fun load() {
        portInput.setText(prefs.listenPort.toString())
        nameInput.setText(prefs.deviceName)
        currencyInput.setText(prefs.currency)
        thankYouInput.setText(prefs.thankYouSeconds.toString())
        entryInput.setText(prefs.entrySeconds.toString())
        exitTimeoutInput.setText(prefs.exitTimeoutSeconds.toString())
        keepScreenOnCheck.isChecked = prefs.keepScreenOn
        showDurationCheck.isChecked = prefs.showDuration
        showFooterCheck.isChecked = prefs.showFooter
        renderIdleImageState()
    }

    private fun save() {
        // Text that is not a whole number, such as an empty field or "80a", keeps the stored port.
        val newPort = portInput.text.toString().trim().toIntOrNull() ?: prefs.listenPort
        // Both changed flags must be computed before the assignments below overwrite the stored
        // values they compare against.
        val portChanged = newPort != prefs.listenPort
        // The name is compared trimmed, as Prefs trims it when storing.
        val nameChanged = nameInput.text.toString().trim() != prefs.deviceName

        prefs.listenPort = newPort
        prefs.deviceName = nameInput.text.toString()
        prefs.currency = currencyInput.text.toString()
        // Each numeric field falls back to its stored value when the text does not parse; Prefs
        // clamps the rest to its range.
        prefs.thankYouSeconds = thankYouInput.text.toString().trim().toIntOrNull() ?: prefs.thankYouSeconds
        prefs.entrySeconds = entryInput.text.toString().trim().toIntOrNull() ?: prefs.entrySeconds
        prefs.exitTimeoutSeconds =
            exitTimeoutInput.text.toString().trim().toIntOrNull() ?: prefs.exitTimeoutSeconds
        prefs.keepScreenOn = keepScreenOnCheck.isChecked
        prefs.showDuration = showDurationCheck.isChecked
        prefs.showFooter = showFooterCheck.isChecked

        // Only a changed port or name needs the server restarted.
        if (portChanged || nameChanged) controller.restartServer()
    }

    private fun renderNetwork() {
        val addrs = NetUtils.ipv4Addresses(this)
        networkText.text = if (addrs.isEmpty()) {
            getString(R.string.settings_no_network)
        } else {
            // One line per pair, name alongside the address.
            addrs.joinToString("\n") { (iface, addr) -> "$iface   $addr" }
        }
    }

    private fun renderStatus() {
        val state = controller.currentServerState()
        // An error wins even while listening.
        statusText.text = when {
            state.error != null -> state.error
            state.listening && state.clients > 0 ->
                getString(R.string.settings_status_connected, state.port, state.clients, state.lastPeer ?: "?")
            state.listening -> getString(R.string.settings_status_listening, state.port)
            else -> getString(R.string.settings_status_down)
        }
    }

    private fun renderIdleImageState() {
        val uri = prefs.idleImageUri
        idleImageText.text = if (uri != null) {
            getString(R.string.settings_image_custom, uri)
        } else {
            getString(R.string.settings_image_default)
        }
    }

    /**
     * Storage Access Framework picker: a user-chosen document can be held
     * with a persistable read grant and re-opened later.
     */
    private fun pickIdleImage() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // If no installed activity handles the intent, starting it throws, and the user gets a
        // toast instead of a crash.
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQ_PICK_IMAGE)
        } catch (e: Exception) {
            toast(getString(R.string.settings_no_picker))
        }
    }

    @Deprecated("startActivityForResult is the API that works unchanged back to 24")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A different request code or a cancelled pick leaves the stored image unchanged.
        if (requestCode != REQ_PICK_IMAGE || resultCode != RESULT_OK) return
        // A result that carries no URI also returns without touching the preferences.
        val uri = data?.data ?: return
        try {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Exception) {
            // The image is still saved; warn that the grant could not be kept.
            toast(getString(R.string.settings_image_not_persistable))
        }
        prefs.idleImageUri = uri.toString()
        renderIdleImageState()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
