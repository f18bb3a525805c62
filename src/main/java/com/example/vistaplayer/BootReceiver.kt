/*
 * On boot completion, schedules an exact wake-up alarm that opens MainActivity 90 seconds later,
 * then starts BootStartupService, which can open it at once. The alarm is set whatever the
 * auto-start preference says, because only the service reads that preference.
 */
package com.example.vistaplayer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "AtlasDebug"
    }

    /**
     * Only BOOT_COMPLETED with a non-null context does any work; any Exception along the way is
     * logged, not rethrown.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // Verificamos si el evento recibido es el BOOT_COMPLETED
            if (intent?.action == "android.intent.action.BOOT_COMPLETED") {
                Log.d(TAG, "BootReceiver: BOOT_COMPLETED received")
                context?.let {
                    val alarmManager = it.getSystemService(Context.ALARM_SERVICE) as AlarmManager

                    // Creamos el intent para MainActivity
                    val launchIntent = Intent(it, MainActivity::class.java).apply {
                        // Esto ayuda a lanzar la actividad en una nueva tarea
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent
                    // rather than adding another one.
                    val pendingIntent = PendingIntent.getActivity(
                        it,
                        0,
                        launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    // Configuramos el alarm para dentro de 90 segundos
                    val triggerTime = System.currentTimeMillis() + 90 * 1000
                    // Fires at wall-clock now plus 90 * 1000 = 90000 ms, and RTC_WAKEUP with the
                    // idle-allowing exact call wakes the device even in Doze.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
                    Log.d(TAG, "BootReceiver: Alarm set to launch MainActivity in 90 seconds")
                    it.startService(Intent(it, BootStartupService::class.java))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "BootReceiver: Exception occurred", e)
        }
    }
}
