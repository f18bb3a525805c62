/*
 * Renders a text as a size-by-size black-and-white QR bitmap on this image view.
 */
package com.example.vistaplayer.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Shows the QR code of a text as a square bitmap.
 */
class QrCodeView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    fun setQrCodeText(text: String, size: Int) {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Pixels go row by row: index it maps to column it % size and row it / size, so with size
        // 3, index 5 is column 2, row 1.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888))
    }
}
