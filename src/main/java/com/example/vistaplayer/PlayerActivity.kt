/*
 * Plays media through the shared ExoPlayer held by MediaPlaybackManager and refreshes its playlist
 * when provisioning returns data. onCreate attaches that player to the view, creating one only if
 * none exists, then starts ProvisioningManager with a SHA-256 hex identifier. A provisioned result
 * shows the loading panel for 500 ms, reveals the player, hands the JSON to
 * PlaylistManager.updateFromProvisioning, then reattaches and resumes the player. Not-provisioned
 * and error results are only logged. onDestroy stops provisioning and releases the player.
 */
package com.example.vistaplayer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ui.PlayerView
import java.security.MessageDigest
import org.json.JSONObject

class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var playerContainer: FrameLayout
    private lateinit var loadingContainer: FrameLayout

    private val TAG = "PlayerActivity"
    private val loadingDelayMillis = 500L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.player_view)
        playerContainer = findViewById(R.id.player_container)
        loadingContainer = findViewById(R.id.loading_container)

        // Inicializar ExoPlayer mediante MediaPlaybackManager asegurando continuidad
        MediaPlaybackManager.initializePlayer(this, playerView)

        // Always hashes the real ANDROID_ID with no fake or raw option, which matches
        // MainActivity's default settings.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            .let { hashString("SHA-256", it) }
        Log.d(TAG, "PlayerActivity onCreate: androidId = $androidId")
        // Called after initializePlayer, so a player exists whenever the provisioned handler runs.
        ProvisioningManager.start(androidId, this, provisioningCallback)
    }

    private fun hashString(type: String, input: String): String {
        return MessageDigest.getInstance(type)
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private val provisioningCallback = object : ProvisioningCallback {
        override fun onProvisioned(data: JSONObject) {
            Log.d(TAG, "PlayerActivity - onProvisioned received")
            runOnUiThread {
                loadingContainer.visibility = View.VISIBLE
                // After the delay the playlist is updated before the player is reattached and
                // play() is called.
                Handler(Looper.getMainLooper()).postDelayed({
                    loadingContainer.visibility = View.GONE
                    playerContainer.visibility = View.VISIBLE
                    // Actualizar la playlist sin reinicializar el reproductor
                    PlaylistManager.updateFromProvisioning(this@PlayerActivity, data)
                    Log.d(TAG, "PlayerActivity - Se llamó a updateFromProvisioning")
                    // Reatachar el mismo ExoPlayer a la PlayerView y reanudar la reproducción
                    playerView.player = MediaPlaybackManager.player
                    MediaPlaybackManager.player?.play()
                    Log.d(TAG, "PlayerActivity - Reatachado el ExoPlayer a la vista")
                }, loadingDelayMillis)
            }
        }

        // Current playback and visibility are left unchanged here.
        override fun onNotProvisioned() {
            Log.d(TAG, "PlayerActivity - onNotProvisioned received")
        }

        override fun onError(e: Exception) {
            Log.e(TAG, "PlayerActivity - onError received", e)
        }
    }

    /**
     * releasePlayer sets the shared player to null, so the next initializePlayer call builds a
     * fresh ExoPlayer.
     */
    override fun onDestroy() {
        super.onDestroy()
        ProvisioningManager.stop()
        // Liberar el reproductor al cerrar esta Activity.
        MediaPlaybackManager.releasePlayer()
    }
}
