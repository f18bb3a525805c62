/*
 * Provisions a device, identified by androidId, against a remote service in two ways: an HTTP GET
 * for the screen configuration, and a Socket.IO connection whose RESET_PLAYLIST and RESET_RADIO
 * events repeat that GET. A fetch that contains both a screen and an assetsList starts or stops
 * the radio on the main thread. It also stores device, playlist, radio and checksum values in the
 * AppPreferences SharedPreferences and passes the full JSON to callback.onProvisioned. Other
 * outcomes go to onNotProvisioned or onError. All callback methods run on a worker thread, not the
 * main thread.
 */
package com.example.vistaplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URISyntaxException
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object ProvisioningManager {
    /**
     * Set by setupSocketConnection and cleared by stop.
     */
    private var socket: Socket? = null
    private var isRunning = false
    private const val TAG = "ProvisioningManager"

    /**
     * The HTTP query runs on its own thread while the socket is set up on the caller's thread, so
     * the two proceed in parallel.
     */
    fun start(androidId: String, context: Context, callback: ProvisioningCallback) {
        Log.d(TAG, "ProvisioningManager: start() called with androidId: $androidId")
        isRunning = true
        queryProvisioningEndpoint(androidId, context, callback)
        setupSocketConnection(androidId, context, callback)
    }

    fun stop() {
        Log.d(TAG, "ProvisioningManager: stop() called")
        isRunning = false
        // Disconnects, closes and then nulls the field, so a later start builds a fresh socket.
        socket?.disconnect()
        socket?.close()
        socket = null
    }

    private fun queryProvisioningEndpoint(
        androidId: String,
        context: Context,
        callback: ProvisioningCallback
    ) {
        // Every call, including those from socket events, spawns a new thread and a new
        // OkHttpClient. Overlapping calls can finish in any order.
        thread {
            try {
                val client = OkHttpClient()
                val url = "https://api.staging.vistaplayer.example/kundoPlayer/screenByIdentifier/$androidId"
                Log.d(TAG, "Querying endpoint: $url")
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    // A missing body becomes "", and JSONObject rejects that with an exception
                    // that ends up in onError.
                    val responseBody = response.body?.string() ?: ""
                    val json = JSONObject(responseBody)
                    val screen = json.optJSONObject("screen")
                    // Used for logging only. A missing screen logs "sin checksum", while a screen
                    // without the key logs "".
                    val newChecksum = screen?.optString("assetsListChecksum") ?: "sin checksum"
                    Log.d(TAG, "Endpoint retornó checksum: $newChecksum")
                    val assetsList = json.optJSONArray("assetsList")
                    // Both keys must be present, but an empty assetsList still counts as
                    // provisioned.
                    if (screen != null && assetsList != null) {
                        // Radio changes are posted to the main looper, and nothing below waits for
                        // them, so onProvisioned can run before the radio starts or stops.
                        Handler(Looper.getMainLooper()).post {
                            val radio = screen.optJSONObject("radio")
                            // A missing radio object and an empty url both lead to stopRadio.
                            if (radio != null) {
                                val radioUrl = radio.optString("url", "")
                                if (radioUrl.isNotEmpty()) {
                                    RadioPlaybackManager.startRadio(context, radioUrl)
                                } else {
                                    RadioPlaybackManager.stopRadio()
                                }
                            } else {
                                RadioPlaybackManager.stopRadio()
                            }
                        }

                        // Guardar datos esenciales en SharedPreferences
                        val deviceName = screen.optString("name", "")
                        val playlistName = screen.optJSONObject("playlist")?.optString("name", "") ?: ""
                        val radioName = screen.optJSONObject("radio")?.optString("name", "") ?: ""
                        val radioUrl = screen.optJSONObject("radio")?.optString("url", "") ?: ""
                        val assetsListChecksum = screen.optString("assetsListChecksum", "")

                        val sharedPreferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                        val editor = sharedPreferences.edit()
                        editor.putString("device_name", deviceName)
                        editor.putString("playlist_name", playlistName)
                        editor.putString("radio_name", radioName)
                        editor.putString("radio_url", radioUrl)
                        editor.putString("assets_list_checksum", assetsListChecksum)
                        // apply updates the in-memory preferences at once and writes them to disk
                        // in the background.
                        editor.apply()

                        Log.d(TAG, "Device Name guardado en SharedPreferences: $deviceName")
                        Log.d(TAG, "Playlist Name guardado en SharedPreferences: $playlistName")
                        Log.d(TAG, "Radio Name guardado en SharedPreferences: $radioName")
                        Log.d(TAG, "Radio URL guardado en SharedPreferences: $radioUrl")
                        Log.d(TAG, "Assets List Checksum guardado en SharedPreferences: $assetsListChecksum")

                        // Log antes de invocar el callback
                        Log.d(TAG, "ProvisioningManager: Provisioned")
                        // Runs on the worker thread, so an implementation that touches views has
                        // to switch to the main thread.
                        callback.onProvisioned(json)
                    } else {
                        Log.d(TAG, "ProvisioningManager: Not provisioned (faltan datos)")
                        Handler(Looper.getMainLooper()).post {
                            RadioPlaybackManager.stopRadio()
                        }
                        callback.onNotProvisioned()
                    }
                } else {
                    Log.d(TAG, "ProvisioningManager: Respuesta del endpoint no exitosa")
                    // On the success path, reading body.string() closes the response. This path
                    // reads no body, so it closes the response explicitly.
                    response.close()
                    callback.onNotProvisioned()
                }
            } catch (e: Exception) {
                Log.e(TAG, "ProvisioningManager: Error al consultar el endpoint", e)
                // Catches network failures, bodies that aren't JSON and other JSON errors.
                callback.onError(e)
            }
        }
    }

    private fun setupSocketConnection(
        androidId: String,
        context: Context,
        callback: ProvisioningCallback
    ) {
        try {
            // Sends the device id as a "mid" header on the connection request.
            val headers = mapOf("mid" to listOf(androidId))
            val options = IO.Options().apply {
                extraHeaders = headers
            }
            socket = IO.socket("https://ws.staging.vistaplayer.example", options).apply {
                on(Socket.EVENT_CONNECT) {
                    Log.d(TAG, "Socket connected")
                }
                on(Socket.EVENT_DISCONNECT) {
                    Log.d(TAG, "Socket disconnected")
                }
                // Both events trigger the same full re-query, and the handlers ignore the event
                // arguments.
                on("RESET_PLAYLIST") {
                    Log.d(TAG, "Socket event RESET_PLAYLIST received")
                    queryProvisioningEndpoint(androidId, context, callback)
                }
                on("RESET_RADIO") {
                    Log.d(TAG, "Socket event RESET_RADIO received")
                    queryProvisioningEndpoint(androidId, context, callback)
                }
            }
            // connect is asynchronous, so the log below means only that setup finished, not that
            // the socket is connected.
            socket?.connect()
            Log.d(TAG, "ProvisioningManager: Socket connection setup complete")
        } catch (e: URISyntaxException) {
            Log.e(TAG, "ProvisioningManager: Socket URISyntaxException", e)
            callback.onError(e)
        }
    }
}
