/*
 * Tests PlayerActivity end to end against files and answers set through Device. It covers
 * downloading and queueing a playlist, keeping or resetting the queue when the backend emits
 * RESET_RADIO or RESET_PLAYLIST, and starting, switching and stopping the radio. Both players live
 * in shared managers, so each test releases them and stops ProvisioningManager afterwards. The
 * radio player is read by reflection from the private radioPlayer field. Waits advance the main
 * looper in 100 ms steps where delayed work must run.
 */
package com.example.vistaplayer

import android.content.Context
import com.example.vistaplayer.Device.answer
import com.example.vistaplayer.Device.emit
import com.example.vistaplayer.Device.serve
import com.example.vistaplayer.Device.waitFor
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    private val player get() = MediaPlaybackManager.player!!
    private val radio
        get() = RadioPlaybackManager::class.java.getDeclaredField("radioPlayer").apply { isAccessible = true }.get(RadioPlaybackManager) as ExoPlayer?

    @After
    fun stop() {
        ProvisioningManager.stop()
        MediaPlaybackManager.releasePlayer()
        RadioPlaybackManager.releaseRadioPlayer()
    }

    /**
     * File names of the queued media items in queue order, taken from the last path segment of
     * each item's URI.
     */
    private fun queue() = List(player.mediaItemCount) { File(player.getMediaItemAt(it).localConfiguration!!.uri.toString()).name }

    /**
     * Reads the saved playlist.json and maps each asset's file name to its localState.
     */
    private fun playlist(context: Context) =
        JSONObject(File(context.filesDir, "playlists/playlist.json").readText()).getJSONArray("assetsList").let { list ->
            List(list.length()) { list.getJSONObject(it) }.associate { it.getString("url").substringAfterLast("/") to it.getString("localState") }
        }

    @Test
    fun downloadsThePlaylistOnceAndPlaysItOnRepeat() {
        val id = Device.androidId("player-playlist")
        serve("p1.mp4", byteArrayOf(1, 2, 3))
        serve("p2.mp4", byteArrayOf(4, 5))
        serve("gone.mp4", null)
        // gone.mp4 is listed but not served, so its download fails.
        answer(id, Device.screen("Hall", "Day", null, listOf("p1.mp4", "p2.mp4", "gone.mp4")))
        val controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        val activity = controller.get()
        waitFor("both files queued") { shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(100)); player.mediaItemCount == 2 }

        // Only the queue's contents are checked, not its order.
        assertEquals(setOf("p1.mp4", "p2.mp4"), queue().toSet())
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        assertTrue(player.playWhenReady)
        val videos = File(activity.filesDir, "videos")
        assertArrayEquals(byteArrayOf(1, 2, 3), File(videos, "p1.mp4").readBytes())
        assertArrayEquals(byteArrayOf(4, 5), File(videos, "p2.mp4").readBytes())
        // The failed asset stays PENDING with no file left behind, while the two others are
        // AVAILABLE.
        waitFor("the failed download") { playlist(activity)["gone.mp4"] == "PENDING" && !File(videos, "gone.mp4").exists() }
        assertEquals(mapOf("p1.mp4" to "AVAILABLE", "p2.mp4" to "AVAILABLE", "gone.mp4" to "PENDING"), playlist(activity))
        val saved = JSONObject(File(activity.filesDir, "playlists/playlist.json").readText()).getJSONArray("assetsList")
        assertEquals(File(videos, "p1.mp4").absolutePath, saved.getJSONObject(0).getString("localPath"))

        // The same playlist again, asked for by the backend, keeps the queue as it plays.
        val first = player.getMediaItemAt(0)
        // Counts PlayerActivity log lines ending in updateFromProvisioning, so the wait below
        // knows when the emitted event has been handled.
        val updates = { ShadowLog.getLogsForTag("PlayerActivity").count { it.msg.endsWith("updateFromProvisioning") } }
        val before = updates()
        emit(id, "RESET_RADIO")
        waitFor("the same playlist") { shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(100)); updates() > before }
        shadowOf(activity.mainLooper).idle()
        // The same media item object at the head shows the queue was kept, not rebuilt.
        assertSame(first, player.getMediaItemAt(0))

        // The saved playlist plays again from the local files: nothing is downloaded again.
        serve("p1.mp4", byteArrayOf(9))
        // p1.mp4 now serves different bytes, so the local file keeping 1, 2, 3 shows nothing was
        // fetched again. The queue reaches four items: the two saved files after the two already
        // queued.
        PlaylistManager.refreshPlaylistForPlayback(activity)
        waitFor("the files queued again") { player.mediaItemCount == 4 }
        assertArrayEquals(byteArrayOf(1, 2, 3), File(videos, "p1.mp4").readBytes())

        // A new playlist, asked for by the backend, resets the queue first.
        answer(id, Device.screen("Hall", "Night", null, listOf("p2.mp4")))
        emit(id, "RESET_PLAYLIST")
        // Only p2.mp4 may remain, which shows the old queue was cleared before the new playlist
        // was added.
        waitFor("the new playlist") { shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(100)); queue() == listOf("p2.mp4") }
        assertEquals("Night", activity.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getString("playlist_name", null))

        // Destroying the activity releases the shared player.
        controller.pause().stop().destroy()
        assertNull(MediaPlaybackManager.player)
    }

    @Test
    fun radioFollowsTheBackend() {
        val id = Device.androidId("player-radio")
        val prefs = Device.app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        answer(id, Device.screen("Bar", "Day", Device.FILES + "jazz.mp3", emptyList()))
        Robolectric.buildActivity(PlayerActivity::class.java).setup()
        waitFor("the radio") { radio?.currentMediaItem?.localConfiguration?.uri?.toString() == Device.FILES + "jazz.mp3" }
        assertTrue(radio!!.playWhenReady)

        answer(id, Device.screen("Bar", "Day", Device.FILES + "rock.mp3", emptyList()))
        emit(id, "RESET_RADIO")
        waitFor("the new radio") { radio!!.currentMediaItem?.localConfiguration?.uri?.toString() == Device.FILES + "rock.mp3" }
        // Switching stations replaces the item rather than adding one.
        assertEquals(1, radio!!.mediaItemCount)
        assertEquals(Device.FILES + "rock.mp3", prefs.getString("radio_url", null))

        // An empty radio URL and a screen with no radio must both stop the radio. Each round first
        // restores jazz so that there is something to stop.
        for (json in listOf(Device.screen("Bar", "Day", "", emptyList()), Device.screen("Bar 2", "Day", null, emptyList()))) {
            answer(id, Device.screen("Bar", "Day", Device.FILES + "jazz.mp3", emptyList()))
            emit(id, "RESET_RADIO")
            waitFor("the radio again") { radio!!.mediaItemCount == 1 && prefs.getString("radio_url", null) == Device.FILES + "jazz.mp3" }
            answer(id, json)
            emit(id, "RESET_RADIO")
            waitFor("the radio stopped") { radio!!.mediaItemCount == 0 }
            assertFalse(radio!!.isPlaying)
        }
        // The last answer also renamed the screen, and that name is stored.
        assertEquals("Bar 2", prefs.getString("device_name", null))
    }
}
