/*
 * Encodes text as a QR code with medium error correction and a four-module quiet zone, then
 * renders zxing's bit matrix as SVG markup or as a Bitmap. Both paths share one hint map. svg asks
 * for a minimal matrix and scales it through the viewBox, while bitmap asks zxing for a px-by-px
 * matrix and writes it pixel for pixel.
 */
package com.zalsatra.agent.core

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * QR encoder based on zxing core. Renders text either as SVG markup or
 * as a Bitmap.
 */
object Qr {

    private val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 4,
    )

    fun svg(text: String, px: Int = 240): String {
        // A 0x0 request yields one cell per module plus margin, so a 21-module code gives n = 29.
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 0, 0,
            hints,
        )
        val n = matrix.width
        val sb = StringBuilder()
        // Run-length merge horizontal runs of dark modules → fewer <rect>s.
        for (y in 0 until n) {
            var x = 0
            while (x < n) {
                if (matrix[x, y]) {
                    var run = 1
                    // This extends the run across adjacent dark modules; dark cells at x = 3..6
                    // become one rect of width 4, and x then jumps to 7.
                    while (x + run < n && matrix[x + run, y]) run++
                    sb.append("<rect x=\"$x\" y=\"$y\" width=\"$run\" height=\"1\"/>")
                    x += run
                } else x++
            }
        }
        // The white rect covers the whole viewBox, including the quiet zone, and crispEdges avoids
        // seams between adjacent rects.
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"$px\" height=\"$px\" " +
            "viewBox=\"0 0 $n $n\" shape-rendering=\"crispEdges\">" +
            "<rect width=\"$n\" height=\"$n\" fill=\"#fff\"/>" +
            "<g fill=\"#000\">$sb</g></svg>"
    }

    /**
     * WriterException propagates when zxing cannot encode the text, for example if it is too long
     * for any QR version.
     */
    @Throws(WriterException::class)
    fun bitmap(text: String, px: Int = 512): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px, hints)
        // The size is read back from the matrix rather than assumed to equal px.
        val w = matrix.width
        val h = matrix.height
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                pixels[row + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        // RGB_565 has no alpha channel, which is enough for pure black and white pixels.
        return Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565).apply {
            setPixels(pixels, 0, w, 0, 0, w, h)
        }
    }
}
