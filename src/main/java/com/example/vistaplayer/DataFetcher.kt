/*
 * Loads mock_data.json from the app's assets as text and parses it into a JSONObject. A missing
 * file, a read error or malformed JSON is logged and yields null.
 */
package com.example.vistaplayer

import android.content.Context
import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader

import org.json.JSONObject

object DataFetcher {
    private const val TAG = "DataFetcher"
    private const val MOCK_DATA_FILE = "mock_data.json"

    /**
     * Lee un archivo JSON de los assets.
     * Si ocurre un error, retorna null.
     */
    fun fetchData(context: Context): JSONObject? {
        return try {
            Log.d(TAG, "Intentando leer $MOCK_DATA_FILE desde assets")
            val inputStream = context.assets.open(MOCK_DATA_FILE)
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            // use closes the reader and the asset stream it wraps even when readText throws.
            val data = bufferedReader.use { it.readText() }
            Log.d(TAG, "Lectura exitosa de $MOCK_DATA_FILE")
            JSONObject(data)
        } catch (e: Exception) {
            Log.e(TAG, "Error leyendo $MOCK_DATA_FILE: ${e.message}", e)
            null
        }
    }
}
