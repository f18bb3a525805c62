/*
 * Keeps a local JSON copy of the provisioned asset list in filesDir/playlists and drives the video
 * player from it. updateFromProvisioning compares the incoming checksum with the stored one and
 * rewrites the file with every asset marked PENDING. validateAndDownloadVideos then walks the file
 * and asks Downloader to confirm or fetch each url into filesDir/videos. For each confirmed asset
 * it marks the entry AVAILABLE, saves the file and passes the local path to MediaPlaybackManager.
 * refreshPlaylistForPlayback reruns that walk on the saved file, so the file is the only state
 * these steps share.
 */
package com.example.vistaplayer

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object PlaylistManager {
    private const val TAG = "PlaylistManager"
    private const val PLAYLIST_FILE = "playlist.json"

    /**
     * Expects JSON with a "screen" object and an "assetsList" array. Any exception, including
     * stored JSON that won't parse, is logged and swallowed, so callers get no failure signal.
     */
    fun updateFromProvisioning(context: Context, data: JSONObject) {
        try {
            Log.d(TAG, "PlaylistManager: updateFromProvisioning called")
            // A missing screen or checksum gives "", and an empty checksum never passes the skip
            // check below, so in that case the playlist is always rebuilt.
            val newChecksum = data.optJSONObject("screen")?.optString("assetsListChecksum", "") ?: ""
            val assetsList = data.optJSONArray("assetsList") ?: JSONArray()
            val playlistFile = getPlaylistFile(context)
            // The player queue is reset only when an earlier playlist file exists; on first
            // provisioning nothing is cleared. An unchanged checksum keeps the queue that plays.
            if (playlistFile.exists()) {
                val existingData = JSONObject(playlistFile.readText())
                // The early return needs all three: a non-empty checksum, equal to the stored one,
                // and a player holding at least one item. For example, the same checksum with a
                // null or empty player still rebuilds and re-validates.
                if (newChecksum.isNotEmpty() && existingData.optString("checksumAssetsList", "") == newChecksum &&
                    (MediaPlaybackManager.player?.mediaItemCount ?: 0) > 0) return
                // Reset de la playlist en el player
                MediaPlaybackManager.resetPlayerQueue()
            }

            val updatedAssetsList = JSONArray()
            for (i in 0 until assetsList.length()) {
                val asset = assetsList.getJSONObject(i)
                // Each asset object is changed in place, so extra server fields are kept and only
                // the two local fields are set. JSONObject.NULL stores a JSON null under the key
                // instead of leaving the key out.
                asset.put("localState", "PENDING")
                asset.put("localPath", JSONObject.NULL)
                updatedAssetsList.put(asset)
            }
            val playlistJson = JSONObject()
            playlistJson.put("checksumAssetsList", newChecksum)
            playlistJson.put("assetsList", updatedAssetsList)
            playlistFile.writeText(playlistJson.toString(4))
            Log.d(TAG, "PlaylistManager: playlist.json actualizado con checksum: $newChecksum")

            // Validar archivos en la nueva lista de videos
            validateAndDownloadVideos(context)
        } catch (e: Exception) {
            Log.e(TAG, "PlaylistManager: Error en updateFromProvisioning: ${e.message}", e)
        }
    }

    // Función unificada para validar archivos locales y descargar los necesarios
    private fun validateAndDownloadVideos(context: Context) {
        try {
            val playlistFile = getPlaylistFile(context)
            if (!playlistFile.exists()) {
                Log.e(TAG, "PlaylistManager: playlist.json no existe, no se pueden validar archivos")
                return
            }
            // Re-reads the file, so it sees whatever updateFromProvisioning just wrote.
            val playlistJson = JSONObject(playlistFile.readText())
            val assetsList = playlistJson.optJSONArray("assetsList") ?: JSONArray()
            Log.d(TAG, "PlaylistManager: Validando ${assetsList.length()} archivos en assetsList")
            
            for (i in 0 until assetsList.length()) {
                val asset = assetsList.getJSONObject(i)
                // getString throws when an asset has no "url", and the outer catch then skips
                // every asset after it.
                val url = asset.getString("url")
                // Extraer nombre del archivo de la URL
                val fileName = url.substringAfterLast("/")
                val outputPath = File(context.filesDir, "videos/$fileName")
                Log.d(TAG, "PlaylistManager: Validando archivo local: $fileName")
                // The callback captures this asset and the shared playlistJson. Each confirmation
                // therefore writes the whole current document, including states set by earlier
                // callbacks.
                Downloader.verifyOrDownload(context, url, outputPath) { exists, localPath ->
                    if (exists) {
                        asset.put("localState", "AVAILABLE")
                        asset.put("localPath", localPath)
                        playlistFile.writeText(playlistJson.toString(4))
                        Log.d(TAG, "PlaylistManager: Archivo validado: $fileName")
                        // Agregar el video al reproductor solo cuando se confirme su existencia
                        MediaPlaybackManager.addVideoToPlaylist(localPath)
                    } else {
                        // No state change, so the asset stays PENDING in the file until a later
                        // pass confirms it.
                        Log.d(TAG, "PlaylistManager: Archivo en descarga: $fileName")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "PlaylistManager: Error en validateAndDownloadVideos: ${e.message}", e)
        }
    }

    fun playlistExists(context: Context): Boolean {
        return getPlaylistFile(context).exists()
    }

    /**
     * Every lookup creates the playlists directory if it is missing, even for a plain existence
     * check.
     */
    private fun getPlaylistFile(context: Context): File {
        val playlistDir = File(context.filesDir, "playlists")
        if (!playlistDir.exists()) {
            playlistDir.mkdirs()
        }
        return File(playlistDir, PLAYLIST_FILE)
    }

    /**
     * There is no checksum comparison or queue reset here, so every asset confirmed again is
     * passed to addVideoToPlaylist again.
     */
    fun refreshPlaylistForPlayback(context: Context) {
        if (playlistExists(context)) {
            Log.d(TAG, "PlaylistManager: Refrescando playlist para reproducción")
            validateAndDownloadVideos(context)
        } else {
            Log.d(TAG, "PlaylistManager: No existe playlist.json, no se puede refrescar playlist")
        }
    }
}
