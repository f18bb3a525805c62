/*
 * Tests WelcomeActivity, which shows the stored device in a preference list with a QR code, lets
 * the auto-start preference be turned on, and counts down to PlayerActivity unless Play now starts
 * it first. Each activity is set up after an Android id and the stored device_id and device_name
 * are in place.
 */
package com.example.vistaplayer

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {

    private val prefs get() = Device.app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

    /**
     * commit is synchronous, so the activity sees both values when setup runs it through onCreate.
     */
    private fun welcome(id: String) = Robolectric.buildActivity(WelcomeActivity::class.java).also {
        Device.androidId(id)
        prefs.edit().putString("device_id", "stored-id").putString("device_name", "Hall").commit()
        it.setup()
    }

    @Test
    fun showsTheDeviceAndTurnsAutoStartOn() {
        val id = Device.androidId("welcome-device")
        val activity = welcome("welcome-device").get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat
        // The device_id summary shows the stored value, while the QR code below is built from the
        // hashed Android id, not from it.
        assertEquals(
            listOf("stored-id", "Hall", "N/A", "2.4: 21:33 24/03 (8)"),
            listOf("device_id", "device_name", "current_playlist", "app_version").map { fragment.findPreference<Preference>(it)!!.summary })
        assertEquals("https://device.signage.example/devices/$id", Device.qrText(activity.findViewById(R.id.qr_code_view_welcome)))

        fragment.findPreference<Preference>("auto_startup")!!.performClick()
        assertTrue(prefs.getBoolean("AUTO_START_ENABLED", false))
    }

    @Test
    fun autoplayCountsDownFrom30AndOpensThePlayer() {
        val activity = welcome("welcome-countdown").get()
        val text = activity.findViewById<TextView>(R.id.autoplay_text)
        // After 1.5 s of looper time the text reads 28s. 28 s later nothing has started, and one
        // more second opens the player.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(1500))
        assertEquals("Autoplay in: 28s", text.text.toString())
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(28))
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun playNowOpensThePlayerAtOnceAndStopsTheCountdown() {
        val controller = welcome("welcome-play-now")
        val activity = controller.get()
        activity.findViewById<View>(R.id.play_now_button).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Idling past the 30 s countdown starts nothing more, so the click stopped it.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(31))
        assertNull(shadowOf(activity).nextStartedActivity)

        // After a restart the countdown text stays hidden, while a plain pause and resume shows it
        // again.
        controller.pause().stop().restart().resume()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.autoplay_text).visibility)
        controller.pause().resume()
        assertFalse(activity.findViewById<View>(R.id.autoplay_text).visibility == View.GONE)
    }
}
