/*
 * Plays one streaming URL through a single ExoPlayer kept in radioPlayer and built on first use.
 * startRadio reuses an existing player, clearing its old item before loading the new URL.
 * stopRadio stops and clears without releasing, so a later start can reuse the player, while
 * releaseRadioPlayer frees it and nulls the field. Errors are logged and never thrown.
 */
package com.example.vistaplayer

import android.content.Context
import android.util.Log
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem

object RadioPlaybackManager {
    private const val TAG = "RadioPlaybackManager"
    private var radioPlayer: ExoPlayer? = null

    fun startRadio(context: Context, radioUrl: String) {
        try {
            // An empty URL acts as a stop request instead of building or loading a player.
            if (radioUrl.isEmpty()) {
                Log.d(TAG, "RadioPlaybackManager: La URL de radio está vacía, no se inicia radio.")
                stopRadio()
                return
            }

            if (radioPlayer == null) {
                // Only the first call's context is used to build the player; later calls ignore
                // their context.
                radioPlayer = ExoPlayer.Builder(context).build()
                Log.d(TAG, "RadioPlaybackManager: Radio player inicializado.")
            } else {
                // Stops and clears first so the old stream has ended before the new item is set.
                radioPlayer?.stop()
                radioPlayer?.clearMediaItems()
            }

            val mediaItem = MediaItem.fromUri(radioUrl)
            radioPlayer?.setMediaItem(mediaItem)
            // prepare must come before playback, and play starts as soon as enough has buffered.
            radioPlayer?.prepare()
            radioPlayer?.play()
            Log.d(TAG, "RadioPlaybackManager: Radio iniciada con URL: $radioUrl")
        } catch (e: Exception) {
            Log.e(TAG, "RadioPlaybackManager: Error al iniciar la radio", e)
        }
    }

    fun stopRadio() {
        try {
            radioPlayer?.apply {
                stop()
                clearMediaItems()
                Log.d(TAG, "RadioPlaybackManager: Radio detenida.")
            }
        } catch (e: Exception) {
            Log.e(TAG, "RadioPlaybackManager: Error al detener la radio", e)
        }
    }
    
    /**
     * After release, the next startRadio builds a new player.
     */
    fun releaseRadioPlayer() {
        try {
            radioPlayer?.release()
            radioPlayer = null
            Log.d(TAG, "RadioPlaybackManager: Radio player liberado.")
        } catch (e: Exception) {
            Log.e(TAG, "RadioPlaybackManager: Error al liberar el radio player", e)
        }
    }
}
