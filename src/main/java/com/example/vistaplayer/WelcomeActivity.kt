/*
 * Shows a welcome screen that counts down 30 seconds and then opens PlayerActivity, unless the
 * user presses Play Now first. Both launch paths set a flag that the next onResume reads to hide
 * the countdown text. A nested preference fragment fills its rows from the "AppPreferences" file:
 * device id, device name, playlist name and app version. It copies the auto startup switch into
 * AUTO_START_ENABLED and draws a QR code whose URL ends in the SHA-256 hex of the device's
 * ANDROID_ID.
 */
package com.example.vistaplayer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.example.vistaplayer.ui.components.QrCodeView
import java.security.MessageDigest

class WelcomeActivity : AppCompatActivity() {

    private lateinit var autoplayText: TextView
    private lateinit var playNowButton: Button
    private lateinit var assignPlaylistButton: Button
    /**
     * Created in startAutoplayCountdown and cancelled by the Play Now click and by onDestroy.
     */
    private var countDownTimer: CountDownTimer? = null
    private val autoplayTimeInSeconds = 30
    /**
     * Set to true just before PlayerActivity is started and cleared at the end of the next
     * onResume, so only that one resume hides the countdown text.
     */
    private var isReturningFromPlayer = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        supportActionBar?.hide()

        autoplayText = findViewById(R.id.autoplay_text)
        playNowButton = findViewById(R.id.play_now_button)
        assignPlaylistButton = findViewById(R.id.assign_playlist_button)

        playNowButton.setOnClickListener {
            Log.d("WelcomeActivity", "Play Now button clicked - Starting PlayerActivity")
            // Without this cancel, onFinish would start a second PlayerActivity after the user
            // already opened one.
            countDownTimer?.cancel() // CANCELAR TEMPORIZADOR AL HACER CLIC EN PLAY NOW
            isReturningFromPlayer = true // ESTABLECER BANDERA ANTES DE INICIAR PlayerActivity
            val intent = Intent(this, PlayerActivity::class.java)
            startActivity(intent)
        }

        assignPlaylistButton.setOnClickListener {
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.settings_container, WelcomeSettingsFragment())
            .commit()

        // Started only here and not in onResume, so coming back to this screen does not restart
        // the countdown.
        startAutoplayCountdown()

        playNowButton.requestFocus()
    }

    private fun startAutoplayCountdown() {
        // 30 * 1000L gives 30000 ms, with a tick every 1000 ms.
        val timeInMillis = autoplayTimeInSeconds * 1000L
        countDownTimer = object : CountDownTimer(timeInMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 29987 ms remaining shows "29s".
                val secondsRemaining = millisUntilFinished / 1000
                autoplayText.text = "Autoplay in: ${secondsRemaining}s"
            }

            override fun onFinish() {
                Log.d("WelcomeActivity", "Autoplay countdown finished - Starting PlayerActivity")
                isReturningFromPlayer = true // ESTABLECER BANDERA ANTES DE INICIAR PlayerActivity
                val intent = Intent(this@WelcomeActivity, PlayerActivity::class.java)
                startActivity(intent)
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        playNowButton.requestFocus()
        // The timer is not restarted on return, so the text would otherwise keep its last value;
        // it is hidden instead.
        if (isReturningFromPlayer) {
            autoplayText.visibility = View.GONE // Ocultar el texto de autoplay
        } else {
            autoplayText.visibility = View.VISIBLE // Mostrar el texto de autoplay (primera carga o no desde autoplay)
        }
        Log.d("WelcomeActivity", "WelcomeActivity - onResume() llamado - Focus en Play Now Button, isReturningFromPlayer: $isReturningFromPlayer")
        // Cleared so that a later resume without a new launch shows the text again.
        isReturningFromPlayer = false // RESETEAR BANDERA DESPUES DE onResume()
    }

    /**
     * Digests the UTF-8 bytes of input with the named algorithm and writes each byte as two
     * lowercase hex characters, so SHA-256's 32 bytes give 64 characters.
     */
    private fun hashString(type: String, input: String): String {
        val HEX_CHARS = "0123456789abcdef"
        val bytes = MessageDigest.getInstance(type).digest(input.toByteArray(Charsets.UTF_8))
        val result = StringBuilder(bytes.size * 2)

        bytes.forEach {
            // toInt sign-extends negative bytes, and the 0x0f masks keep only one nibble each. For
            // example, byte -1 becomes int -1, and (-1 shr 4) and 0x0f is 15, which gives "ff".
            val i = it.toInt()
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }
        return result.toString()
    }

    class WelcomeSettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Must be set before setPreferencesFromResource so the inflated preferences and the
            // sharedPreferences read below use the same "AppPreferences" file that
            // updateDeviceInfo reads.
            preferenceManager.sharedPreferencesName = "AppPreferences"
            val sharedPreferences = preferenceManager?.sharedPreferences ?: return // OBTENER SharedPreferences ANTES
            // This value is only logged; the switch's shown state comes from the preference
            // resource.
            val autoStartEnabledInitial = sharedPreferences.getBoolean("AUTO_START_ENABLED", false) // LEER ESTADO INICIAL
            Log.d("WelcomeActivity", "WelcomeSettingsFragment - onCreatePreferences() - Estado inicial AUTO_START_ENABLED (SharedPreferences): $autoStartEnabledInitial") // LOG ESTADO INICIAL

            setPreferencesFromResource(R.xml.preferences_welcome, rootKey)

            updateDeviceInfo()

            val autoStartupPreference = findPreference<SwitchPreferenceCompat>("auto_startup")
            // Copies the new switch value into AUTO_START_ENABLED. Returning true lets the switch
            // accept the change whatever the key.
            autoStartupPreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                if (preference.key == "auto_startup") {
                    val autoStartEnabled = newValue as Boolean
                    val sharedPreferences = preferenceManager.sharedPreferences // OBTENER SharedPreferences
                    if (sharedPreferences != null) { // NULL CHECK
                        sharedPreferences.edit().putBoolean("AUTO_START_ENABLED", autoStartEnabled).apply() // GUARDAR ESTADO DEL SWITCH
                        Log.d("WelcomeActivity", "WelcomeSettingsFragment - OnPreferenceChangeListener - Switch 'Auto Startup' cambiado - Nuevo valor: $autoStartEnabled - Guardado en SharedPreferences") // LOG CAMBIO DE SWITCH
                    } else {
                        Log.e("WelcomeActivity", "WelcomeSettingsFragment - OnPreferenceChangeListener - Error: sharedPreferences es NULO al intentar guardar el estado del Switch") // LOG ERROR SHARED PREFERENCES NULL
                    }
                }
                true
            }


        }

        private fun updateDeviceInfo() {
            val deviceIdPref = findPreference<Preference>("device_id")
            val deviceNamePref = findPreference<Preference>("device_name")
            val currentPlaylistPref = findPreference<Preference>("current_playlist")
            val appVersionPref = findPreference<Preference>("app_version")

            // Obtenemos Device ID dinamicamente
            val sharedPreferences = requireContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            // A missing key returns the "N/A" default, so each row shows "N/A" until a value has
            // been stored.
            val deviceId = sharedPreferences.getString("device_id", "N/A") ?: "N/A" // Recuperamos el Device ID
            deviceIdPref?.summary = deviceId // Mostramos el Device ID en la preferencia
            Log.d("WelcomeActivity", "WelcomeActivity - Device ID dinámico recuperado y mostrado: $deviceId")

            // Obtenemos Device Name dinamicamente
            val deviceName = sharedPreferences.getString("device_name", "N/A") ?: "N/A" // Recuperamos el Device Name
            deviceNamePref?.summary = deviceName // Mostramos el Device Name en la preferencia
            Log.d("WelcomeActivity", "WelcomeActivity - Device Name dinámico recuperado y mostrado: $deviceName")

            // Obtenemos Playlist Name dinamicamente
            val playlistName = sharedPreferences.getString("playlist_name", "N/A") ?: "N/A" // Recuperamos el Playlist Name
            currentPlaylistPref?.summary = playlistName // Mostramos el Playlist Name en la preferencia
            Log.d("WelcomeActivity", "WelcomeActivity - Playlist Name dinámico recuperado y mostrado: $playlistName")

            // Versión de la App
            try {
                // The summary reads like "1.2 (12)". If the lookup throws, the catch below shows
                // "Versión N/A" instead.
                val packageInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
                val versionName = packageInfo.versionName
                val versionCode = packageInfo.versionCode
                appVersionPref?.summary = "$versionName ($versionCode)"
            } catch (e: Exception) {
                Log.e("WelcomeActivity", "Error obteniendo la versión de la app", e)
                appVersionPref?.summary = "Versión N/A"
            }

            // Looked up in the activity's layout, not the fragment's. If it is absent, the ?. call
            // below is skipped.
            val qrCodeView = requireActivity().findViewById<QrCodeView>(R.id.qr_code_view_welcome)


            // The !! throws NullPointerException if ANDROID_ID is null. Otherwise the 64-character
            // hex hash becomes the last path segment of the URL.
            val deviceInfoText = hashString("SHA-256", Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)!!)
            val qrCodeText = "https://device.signage.example/devices/${deviceInfoText}"
            Log.d("WelcomeActivity", "WelcomeActivity - QR Code URL generada: $qrCodeText")

            qrCodeView?.setQrCodeText(qrCodeText, 240)
        }

        /**
         * Works the same way as the activity's hashString: the UTF-8 input is digested and each
         * byte is written as two lowercase hex characters, with the nibble masks handling negative
         * bytes.
         */
        private fun hashString(type: String, input: String): String {
            val HEX_CHARS = "0123456789abcdef"
            val bytes = MessageDigest.getInstance(type).digest(input.toByteArray(Charsets.UTF_8))
            val result = StringBuilder(bytes.size * 2)

            bytes.forEach {
                val i = it.toInt()
                result.append(HEX_CHARS[i shr 4 and 0x0f])
                result.append(HEX_CHARS[i and 0x0f])
            }
            return result.toString()
        }

    }
}
