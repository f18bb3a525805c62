package com.example.vistaplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.PlayerView

/**
 * A single player is shared across activities. Only this object assigns it.
 */
object MediaPlaybackManager {
    private const val TAG = "MediaPlaybackManager"
    var player: ExoPlayer? = null
        private set

    // Asegúrate de usar siempre el Main thread para operaciones que afecten la UI.
    private val mainHandler = Handler(Looper.getMainLooper())

    fun initializePlayer(context: Context, playerView: PlayerView) {
        // When a player already exists, nothing happens, including attaching it to the new
        // playerView. Callers must attach it themselves.
        if (player == null) {
            player = ExoPlayer.Builder(context).build().apply {
                // Activar modo repeat ALL para loop infinito.
                repeatMode = com.google.android.exoplayer2.Player.REPEAT_MODE_ALL
            }
            // Atachar el reproductor a la vista
            playerView.player = player
            Log.d(TAG, "ExoPlayer inicializado")
        }
    }

    fun addVideoToPlaylist(videoPath: String) {
        // Ejecuta la operación en el hilo principal para evitar acceso incorrecto desde otros threads.
        mainHandler.post {
            val mediaItem = MediaItem.fromUri(Uri.parse(videoPath))
            player?.addMediaItem(mediaItem)
            player?.run {
                // Playback is prepared and started after every add. REPEAT_MODE_ALL loops the
                // whole queue.
                prepare()
                play()
            }
            Log.d(TAG, "Video agregado a la playlist: $videoPath")
        }
    }

    fun resetPlayerQueue() {
        // Posting to the main handler keeps the reset in order with adds that are still pending.
        mainHandler.post {
            Log.d(TAG, "Resetting player queue")
            player?.stop()
            player?.clearMediaItems()
        }
    }

    fun releasePlayer() {
        // This runs on the calling thread. After it, initializePlayer builds a new player.
        player?.release()
        player = null
        Log.d(TAG, "ExoPlayer liberado")
    }
}
