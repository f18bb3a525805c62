/*
 * Robolectric tests of what happens at device boot. The boot broadcast must open MainActivity, set
 * a wake-up alarm that reopens it, and start BootStartupService. The service must show its
 * notification and open MainActivity only while the AUTO_START_ENABLED preference is true, and it
 * stops itself either way. The mock data must equal its asset file. Each test reads started
 * activities, services and alarms from Robolectric shadows of the application.
 */
package com.example.vistaplayer

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BootTest {

    private val app get() = Device.app

    /**
     * Infix and/or bind tighter than ==, so the mask is compared with both flags together: the
     * intent must carry NEW_TASK and CLEAR_TOP, whatever other flags it also has.
     */
    private fun Intent.opens(activity: Class<*>) = component!!.className == activity.name &&
        flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) == Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

    @Test
    fun bootOpensMainActivitySetsTheAlarmAndStartsTheService() {
        val now = System.currentTimeMillis()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast is delivered on the main looper, so none of the checks below would see
        // anything without idling it.
        ShadowLooper.idleMainLooper()

        assertTrue(shadowOf(app).nextStartedActivity.opens(MainActivity::class.java))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The alarm must fire 90 s after the broadcast, allowing one second either way for the
        // time the test itself takes.
        assertTrue(alarm.triggerAtTime - now in 89_000..91_000)
        assertTrue(shadowOf(alarm.operation).savedIntent.opens(MainActivity::class.java))
        assertEquals(BootStartupService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun otherActionsStartNothing() {
        ServiceStartup().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun serviceLaunchesOnlyWhenAutoStartIsOn() {
        for (enabled in listOf(true, false)) {
            app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit().putBoolean("AUTO_START_ENABLED", enabled).commit()
            val service = Robolectric.buildService(BootStartupService::class.java).create().startCommand(0, 1).get()
            val notification = shadowOf(service).lastForegroundNotification
            if (enabled) {
                assertEquals("VistaPlayer", shadowOf(notification).contentTitle)
                assertEquals("Launching application...", shadowOf(notification).contentText)
                assertTrue(shadowOf(app).nextStartedActivity.opens(MainActivity::class.java))
            } else {
                assertNull(notification)
                assertNull(shadowOf(app).nextStartedActivity)
            }
            // In both cases the service stops itself after the start command.
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
    }

    @Test
    fun mockDataIsTheJsonOfItsAsset() {
        val asset = JSONObject(File("src/main/assets/mock_data.json").readText())
        assertEquals(asset.toString(), DataFetcher.fetchData(app).toString())
    }
}
