package com.example.vistaplayer

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device under test and the backend stand-in's data folder and event relay. */
object Device {
    private val data = File(System.getProperty("backend.data"))
    const val FILES = "https://api.staging.vistaplayer.example/files/"

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Gives the device an ANDROID_ID; returns the id that the app sends, its SHA-256 hex. */
    fun androidId(raw: String): String {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, raw)
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** What the backend answers for the device id: the JSON, or 404 when null. */
    fun answer(id: String, json: String?) {
        val file = File(data, "$id.json")
        if (json == null) file.delete() else file.writeText(json)
    }

    fun serve(name: String, bytes: ByteArray?) {
        val file = File(data, "files/$name")
        if (bytes == null) file.delete() else file.writeBytes(bytes)
    }

    /** Emits a socket.io event to the device, again until a connected socket of it has had it. */
    fun emit(id: String, event: String) = waitFor("$event delivered to $id") {
        val url = "https://api.staging.vistaplayer.example/emit?mid=$id&event=$event"
        val request = Request.Builder().url(url).post(ByteArray(0).toRequestBody()).build()
        OkHttpClient().newCall(request).execute().use { it.body!!.string() != "0" }
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out: $what")
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun qrText(view: ImageView): String {
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    fun screen(name: String, playlist: String, radioUrl: String?, assets: List<String>): String {
        val radio = radioUrl?.let { """, "radio": {"name": "Radio $name", "url": "$it"}""" } ?: ""
        val list = assets.joinToString(",") { """{"url": "$FILES$it"}""" }
        return """{"screen": {"name": "$name", "assetsListChecksum": "sum-$playlist",
            "playlist": {"name": "$playlist"}$radio}, "assetsList": [$list]}"""
    }
}
