/*
 * Broadcast receiver that opens MainActivity after boot or when it gets a package replaced or
 * added broadcast, and only logs any other action.
 */
package com.example.vistaplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class ServiceStartup : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The platform signature allows nulls, so it returns early instead of dereferencing them.
        if (context == null || intent == null) {
            Log.e(TAG, "onReceive: context or intent is null")
            return
        }
        Log.i(TAG, "onReceive: Action = ${intent.action}")

        when (intent.action) {
            // The intent's package is never checked, so ACTION_PACKAGE_REPLACED and
            // ACTION_PACKAGE_ADDED launch the activity for any package the receiver is told about.
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_ADDED -> {
                // Forzamos el inicio automático sin verificar la preferencia
                Log.i(TAG, "DEBUG: Forcing auto-start enabled (ignoring SharedPreferences)")
                val launchIntent = Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK is required when starting an activity from a receiver context.
                    // CLEAR_TOP brings an existing MainActivity to the top instead of stacking
                    // another.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                context.startActivity(launchIntent)
                Log.i(TAG, "MainActivity launched because auto-start is forced true")
            }
            else -> {
                Log.d(TAG, "onReceive: Action not handled: ${intent.action}")
            }
        }
    }
    companion object {
        private const val TAG = "ServiceStartup"
    }
}
