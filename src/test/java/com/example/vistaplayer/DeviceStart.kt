package com.example.vistaplayer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The start (mvn test -Pstart, see README): launches the app under Robolectric as a TV would and,
 * for start.seconds, does the host's part: runs the main looper in real time, creates each
 * activity that the app starts and destroys those that finish, prints the app's log and writes a
 * PNG of each screen, 1 s after it comes up or as it finishes, to target/screens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class DeviceStart {

    private class Screen(val controller: ActivityController<out Activity>, val shotAt: Long, var shot: Boolean = false)

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, System.getProperty("android.id", "vistaplayer-tv"))
        val shots = File("target/screens").apply { mkdirs() }
        val screens = mutableListOf<Screen>()
        fun launch(intent: Intent) {
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            screens += Screen(Robolectric.buildActivity(type, intent).setup(), System.currentTimeMillis() + 1000)
        }

        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val end = System.currentTimeMillis() + 1000 * System.getProperty("start.seconds", "45").toLong()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            generateSequence { shadowOf(app).nextStartedActivity }.toList().forEach(::launch)
            for (screen in screens.toList()) {
                val activity = screen.controller.get()
                if (!screen.shot && (activity.isFinishing || System.currentTimeMillis() > screen.shotAt)) {
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val file = File(shots, "${shots.list()!!.size + 1}-${activity.javaClass.simpleName}.png")
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screen: $file")
                    screen.shot = true
                }
                if (activity.isFinishing) {
                    screen.controller.pause().stop().destroy()
                    screens -= screen
                }
            }
        }
    }
}
