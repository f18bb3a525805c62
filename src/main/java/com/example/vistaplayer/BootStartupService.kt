/*
 * Reads the AUTO_START_ENABLED flag from the AppPreferences store. Only when it is true does the
 * service go foreground with a low-importance notification and open MainActivity. onCreate runs
 * before the first onStartCommand, so the notification channel exists before buildNotification
 * names it. On either branch the service stops itself before returning, so each start is a
 * one-shot check.
 */
package com.example.vistaplayer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

class BootStartupService : Service() {

    companion object {
        /**
         * Must match between the channel created in createNotificationChannel and the builder in
         * buildNotification.
         */
        private const val CHANNEL_ID = "BootStartupServiceChannel"
        /**
         * startForeground rejects an ID of 0, so this stays non-zero.
         */
        private const val NOTIFICATION_ID = 1
        private const val TAG = "AtlasDebug"
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "BootStartupService: onCreate")
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "BootStartupService: onStartCommand - starting service")

        // Verifica si el auto arranque esta activo mediante SharedPreferences

        val sharedPreferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // A missing key reads as false, so auto-start stays off until something stores true.
        val autoStartEnabled = sharedPreferences.getBoolean("AUTO_START_ENABLED", false)

        if (autoStartEnabled) {
            val notification = buildNotification()
            Log.d(TAG, "BootStartupService: Starting foreground service with notification")
            startForeground(NOTIFICATION_ID, notification)

            // Opcional: reintentar lanzar MainActivity. (Ya se hace en BootReceiver mediante alarm).
            val activityIntent = Intent(this, MainActivity::class.java).apply {
                // Añadimos los Flags NEW_TASK Y CLEAR_TOP
               addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // A Service context has no task of its own, so NEW_TASK is required or startActivity
            // throws.
            startActivity(activityIntent)
            Log.d(TAG, "BootStartupService: MainActivity launched.")
        } else {
            Log.d(TAG, "BootStartupService: Auto-start is disabled, not launching MainActivity.")
        }

        // Detenemos este servicio automáticamente
        stopSelf()
        // stopSelf runs on both branches, and START_NOT_STICKY keeps the system from recreating
        // the service if its process is killed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

        private fun createNotificationChannel() {
            // Channels exist only from API 26, and on older versions NotificationCompat ignores
            // the channel ID. Calling this again with the same ID does not reset the channel's
            // importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val serviceChannel = NotificationChannel(
                    CHANNEL_ID,
                    "Boot Startup Service Channel",
                    NotificationManager.IMPORTANCE_LOW
                )
                serviceChannel.description = "Channel for Boot Startup Service"
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(serviceChannel)
                Log.d(TAG, "BootStartupService: Notification channel created")
            }
    }

        private fun buildNotification(): Notification {
            val notificationIntent = Intent(this, MainActivity::class.java)
            // Tapping the notification opens MainActivity, with the same request code and flags as
            // the boot alarm.
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
              val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("VistaPlayer")
            .setContentText("Launching application...")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .build()
        Log.d(TAG, "BootStartupService: Notification built")
        return notification
    }
}
