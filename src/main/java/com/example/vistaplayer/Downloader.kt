package com.example.vistaplayer

import android.content.Context
import android.util.Log

import java.io.File
import java.net.URL
import java.util.concurrent.Executors

/**
 * All work runs on one background thread, one task at a time in submission order. Callbacks run on
 * that thread, not the main thread.
 */
object Downloader {

    private const val TAG = "Downloader"

    // Reutilizaremos un ÚNICO executor para TODAS las descargas
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Verifica si el archivo ya existe en local.
     * Si existe, retorna callback(true, outputPath.absolutePath).
     * Si no existe, inicia descarga.
     */
    fun verifyOrDownload(context: Context, url: String, outputPath: File, callback: (Boolean, String) -> Unit) {
        executor.execute {
            try {
                // Only existence is checked, so a file of any size counts as already downloaded.
                if (outputPath.exists()) {
                    Log.d(TAG, "Archivo ya existe en local: ${outputPath.absolutePath}")
                    callback(true, outputPath.absolutePath)
                } else {
                    Log.d(TAG, "Archivo no encontrado, iniciando descarga: $url")
                    // The download is queued behind tasks that are already waiting, not run
                    // inline.
                    startDownload(url, outputPath, callback)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error verificando o descargando archivo: $url", e)
                // On failure the callback gets false and an empty path.
                callback(false, "")
            }
        }
    }

    // Internamente, lanzamos otra tarea de descarga, pero en el MISMO executor
    private fun startDownload(url: String, outputPath: File, callback: (Boolean, String) -> Unit) {
        executor.execute {
            try {
                // Asegurarse de crear directorios si no existen
                outputPath.parentFile?.let { parentDir ->
                    if (!parentDir.exists()) {
                        // If mkdirs fails, opening the output stream throws and leads to the
                        // failure path.
                        parentDir.mkdirs()
                    }
                }

                Log.d(TAG, "Descargando archivo desde: $url")

                // use closes both streams even when the copy throws.
                URL(url).openStream().use { input ->
                    outputPath.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                Log.d(TAG, "Descarga completada: ${outputPath.absolutePath}")
                callback(true, outputPath.absolutePath)
            } catch (e: Exception) {
                Log.e(TAG, "Error descargando archivo: $url", e)
                // Borramos el archivo parcial para que no se tome como descargado
                outputPath.delete()
                callback(false, "")
            }
        }
    }
}
