/*
 * Settings screen that shows the app's version name and a back button that closes it. Any failure
 * is logged, and the screen still opens.
 */
package com.example.vistaplayer

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {
    private val TAG = "SettingsDebug" // Para filtrar en Logcat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Depuración: verificar si la ActionBar está asignada y asignar título
        Log.d(TAG, "ActionBar -> " + supportActionBar)
        Log.e(TAG, "🔥 DEBUG: ActionBar -> " + supportActionBar)
        // The title is only set when the theme supplies an action bar; otherwise supportActionBar
        // is null and the call is skipped.
        supportActionBar?.title = "Settings"

        // Obtener las preferencias compartidas
        val sharedPreferences = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        sharedPreferences.edit()

        // Referenciar los componentes del XML
        val backButton: Button? = findViewById(R.id.back_button)
        val versionText: TextView? = findViewById(R.id.version_text)

        backButton?.setOnClickListener { finish() }

        try {
            // getPackageInfo can throw NameNotFoundException. It is caught, so a failure only
            // leaves the version text unchanged.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // versionName can be null, which leaves the TextView empty.
            val version = packageInfo.versionName
            versionText?.text = version
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo la versión de la app", e)
        }
    }
}
