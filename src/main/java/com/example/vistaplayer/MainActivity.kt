/*
 * Checks whether this device is provisioned and routes the screen by the result. onCreate binds
 * the views, derives a device identifier from ANDROID_ID, and passes it with provisioningCallback
 * to ProvisioningManager.start; the retry button repeats that call. A provisioned result shows the
 * loading panel for 500 ms, saves the identifier as "device_id" in "AppPreferences", then opens
 * WelcomeActivity and finishes. A not-provisioned or error result shows a QR code built from the
 * identifier instead. onDestroy stops ProvisioningManager.
 */
package com.example.vistaplayer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.example.vistaplayer.ui.components.QrCodeView
import com.google.android.exoplayer2.ui.PlayerView
import java.security.MessageDigest
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private val TAG = "MainActivity"
    private val loadingDelayMillis = 500L
    /**
     * When true, the identifier used everywhere below is the 64-character lowercase hex SHA-256
     * digest of the raw id rather than the raw id itself.
     */
    private val USE_HASH_ANDROID_ID = true
    /**
     * When true, a fixed literal replaces the system ANDROID_ID before any hashing.
     */
    private var USE_FAKE_ANDROID_ID = false

    private lateinit var qrCodeView: QrCodeView
    private lateinit var playerView: PlayerView
    private lateinit var retryButton: Button
    private lateinit var settingsButton: Button
    private lateinit var qrContainer: LinearLayout
    private lateinit var playerContainer: FrameLayout
    private lateinit var loadingContainer: FrameLayout

    private lateinit var androidId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        supportActionBar?.hide()
        super.onCreate(savedInstanceState)
        Log.i("MainActivity", "MainActivity onCreate started")

        setContentView(R.layout.activity_main)

        qrCodeView = findViewById(R.id.qr_code_view)
        playerView = findViewById(R.id.player_view)
        retryButton = findViewById(R.id.retry_button)
        settingsButton = findViewById(R.id.settings_button)
        qrContainer = findViewById(R.id.qr_container)
        playerContainer = findViewById(R.id.player_container)
        loadingContainer = findViewById(R.id.loading_container)

        // Obtener el androidId con opción de hashing o fake
        val rawAndroidId = if (USE_FAKE_ANDROID_ID) {
            "RAZON"
        } else {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        }
        androidId = if (USE_HASH_ANDROID_ID) {
            hashString("SHA-256", rawAndroidId)
        } else {
            rawAndroidId
        }
        // From here on androidId is initialized; the click listener and start call below read this
        // lateinit field and would throw if they ran earlier.
        Log.d(TAG, "MainActivity onCreate: androidId = $androidId")

        // Retrying reuses the same identifier and callback object, so a later result goes through
        // the same three handlers.
        retryButton.setOnClickListener {
            ProvisioningManager.start(androidId, this, provisioningCallback)
        }
        settingsButton.setOnClickListener {
            openSettings()
        }

        // Runs after all views are bound, because any callback result touches the containers and
        // the QR view.
        ProvisioningManager.start(androidId, this, provisioningCallback)
    }

    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * D-pad up or Menu on key release opens settings and consumes the event by returning true;
     * other keys keep default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_MENU -> {
                openSettings()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    /**
     * Each handler wraps its UI changes in runOnUiThread, which runs the block at once on the main
     * thread or posts it there otherwise.
     */
    private val provisioningCallback = object : ProvisioningCallback {
        override fun onProvisioned(data: JSONObject) {
            Log.d(TAG, "Callback onProvisioned received")
            runOnUiThread {
                qrContainer.visibility = View.GONE
                loadingContainer.visibility = View.VISIBLE
                // The 500 ms delay keeps the loading panel on screen briefly; the preference is
                // written before WelcomeActivity starts, and apply() updates the in-memory value
                // immediately while writing to disk in the background.
                Handler(Looper.getMainLooper()).postDelayed({
                    loadingContainer.visibility = View.GONE
                    // Navegar explícitamente a WelcomeActivity
                    val intent = Intent(this@MainActivity, WelcomeActivity::class.java)
                    // Guardar el device_id en SharedPreferences.
                    val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                    with(prefs.edit()) {
                        putString("device_id", androidId)
                        apply()
                    }
                    Log.d(TAG, "Device ID guardado en SharedPreferences: $androidId")
                    startActivity(intent)
                    // Finishing removes this screen from the back stack and leads to onDestroy,
                    // which stops ProvisioningManager.
                    finish()
                }, loadingDelayMillis)
            }
        }

        override fun onNotProvisioned() {
            Log.d(TAG, "Callback onNotProvisioned received")
            runOnUiThread {
                qrContainer.visibility = View.VISIBLE
                playerContainer.visibility = View.GONE
                loadingContainer.visibility = View.GONE
                showQrCode()
            }
        }

        // Errors get the same screen as an unprovisioned device, so the user can scan the code or
        // press retry.
        override fun onError(e: Exception) {
            Log.e(TAG, "Callback onError received", e)
            runOnUiThread {
                qrContainer.visibility = View.VISIBLE
                playerContainer.visibility = View.GONE
                loadingContainer.visibility = View.GONE
                showQrCode()
            }
        }
    }


    /**
     * Formats each digest byte as two lowercase hex digits, with negative bytes shown unsigned (-1
     * gives "ff"), so SHA-256's 32 bytes always give 64 characters.
     */
    private fun hashString(type: String, input: String): String {
        val digest = MessageDigest.getInstance(type)
        val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * The QR text is the fixed base URL followed by androidId, so it carries the hashed form when
     * hashing is on. Any exception is logged and swallowed, which can leave visibility changes
     * only partly applied. The retry button is made visible only here.
     */
    private fun showQrCode() {
        try {
            val baseUrl = "https://device.signage.example/devices/"
            val url = baseUrl + androidId
            Log.d(TAG, "QR Code URL generada: $url")
            qrCodeView.setQrCodeText(url, 300)
            qrCodeView.visibility = View.VISIBLE
            playerContainer.visibility = View.GONE
            loadingContainer.visibility = View.GONE
            retryButton.visibility = View.VISIBLE
            Log.d(TAG, "Showing QR Code")
        } catch (e: Exception) {
            Log.e(TAG, "Error showing QR Code", e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ProvisioningManager.stop()
    }
}
