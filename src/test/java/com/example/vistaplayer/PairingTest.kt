/*
 * Tests the pairing screen of MainActivity against the answers set with Device.answer for the
 * hashed Android id. An unknown, malformed or assetless answer leaves the QR code of the device
 * URL with a retry button. A provisioned answer stores the screen in AppPreferences and, after 500
 * ms of loading, opens WelcomeActivity. ProvisioningManager is stopped after each test so that the
 * next one starts a fresh query. The last test checks that three different inputs open
 * SettingsActivity and that its back button finishes it.
 */
package com.example.vistaplayer

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.example.vistaplayer.Device.answer
import com.example.vistaplayer.Device.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PairingTest {

    @After
    fun stop() = ProvisioningManager.stop()

    /**
     * Waits until the loading view is gone, which the tests below take as the first answer having
     * been handled.
     */
    private fun pairingScreen(id: String) = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        waitFor("an answer for $id") { it.findViewById<View>(R.id.loading_container).visibility == View.GONE }
    }

    private fun assertQrCodeOf(main: MainActivity, id: String) {
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.qr_container).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.retry_button).visibility)
        assertEquals("https://device.signage.example/devices/$id", Device.qrText(main.findViewById(R.id.qr_code_view)))
    }

    /**
     * The loading view must be up with the QR code hidden. 499 ms of looper time later nothing may
     * have started, and the final 1 ms brings the clock to the 500 ms at which callers expect the
     * next activity.
     */
    private fun showsLoadingFor500ms(main: MainActivity) {
        waitFor("the loading view") { main.findViewById<View>(R.id.loading_container).visibility == View.VISIBLE && main.findViewById<View>(R.id.qr_container).visibility == View.GONE }
        shadowOf(main.mainLooper).idleFor(Duration.ofMillis(499))
        assertNull(shadowOf(main).peekNextStartedActivity())
        shadowOf(main.mainLooper).idleFor(Duration.ofMillis(1))
    }

    @Test
    fun unknownDeviceShowsTheQrCodeOfItsUrl() {
        val id = Device.androidId("pairing-unknown")
        // The app sends the SHA-256 of the raw id as hex: 32 bytes give 64 characters.
        assertEquals(64, id.length)
        assertQrCodeOf(pairingScreen(id), id)
    }

    @Test
    fun malformedAnswerOrScreenWithoutAssetsListShowsTheQrCode() {
        val id = Device.androidId("pairing-malformed")
        // A truncated document and a screen without assetsList. Stopping the manager between them
        // makes the second activity query afresh.
        for (json in listOf("{\"screen\": ", """{"screen": {"name": "Hall"}}""")) {
            answer(id, json)
            assertQrCodeOf(pairingScreen(id), id)
            ProvisioningManager.stop()
        }
    }

    @Test
    fun retryGoesOnOnceTheBackendKnowsTheDevice() {
        val id = Device.androidId("pairing-retry")
        // With no answer the backend replies 404, so the first screen is the QR code; the retry
        // then meets the provisioned answer.
        answer(id, null)
        val main = pairingScreen(id)
        answer(id, Device.screen("Hall", "Morning", null, emptyList()))
        main.findViewById<View>(R.id.retry_button).performClick()
        showsLoadingFor500ms(main)
        assertEquals(WelcomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun provisionedDeviceStoresItsScreenAndOpensWelcome() {
        val id = Device.androidId("pairing-provisioned")
        answer(id, Device.screen("Lobby", "Evening", Device.FILES + "radio.mp3", listOf("a.mp4")))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        showsLoadingFor500ms(main)
        val prefs = Device.app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // radio_name and the checksum come from Device.screen, which builds them as Radio plus the
        // screen name and sum- plus the playlist name.
        assertEquals(
            listOf(id, "Lobby", "Evening", "Radio Lobby", Device.FILES + "radio.mp3", "sum-Evening"),
            listOf("device_id", "device_name", "playlist_name", "radio_name", "radio_url", "assets_list_checksum").map { prefs.getString(it, null) })
        assertEquals(WelcomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun dpadUpMenuAndSettingsButtonOpenSettings() {
        Device.androidId("pairing-settings")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP))
        main.onKeyUp(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        main.findViewById<View>(R.id.settings_button).performClick()
        // Each of the three inputs starts its own activity, read here in order.
        val started = List(3) { shadowOf(main).nextStartedActivity }
        assertTrue(started.all { it.component!!.className == SettingsActivity::class.java.name })

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started[0]).setup().get()
        assertEquals("Settings", settings.supportActionBar!!.title)
        assertEquals("2.4: 21:33 24/03", settings.findViewById<TextView>(R.id.version_text).text.toString())
        settings.findViewById<View>(R.id.back_button).performClick()
        assertTrue(settings.isFinishing)
    }
}
