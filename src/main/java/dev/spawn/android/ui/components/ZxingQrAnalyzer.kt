/*
 * Decodes QR codes from camera frames by throttling, copying the luminance plane into a tightly
 * packed array, binarizing it and running a QR reader that hands non-blank text to the callback.
 * Every frame is closed once analysis ends, skipped frames included.
 */
package dev.spawn.android.ui.components

import android.os.SystemClock
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

internal class ZxingQrAnalyzer(private val onResult: (String) -> Unit) : ImageAnalysis.Analyzer {
  private val reader = QRCodeReader()
  private val hints = mapOf(
    DecodeHintType.TRY_HARDER to true,
    DecodeHintType.CHARACTER_SET to "UTF-8",
  )
  private var lastAnalyzedMs = 0L

  override fun analyze(image: ImageProxy) {
    try {
      val now = SystemClock.elapsedRealtime()
      // Frames within 150 ms of the last analyzed one are dropped; at 30 fps roughly every fifth
      // frame gets analyzed.
      if (now - lastAnalyzedMs < 150L) return
      lastAnalyzedMs = now

      val width = image.width
      val height = image.height
      val planes = image.planes
      val yPlane = planes.firstOrNull() ?: return
      val yData = extractTightYPlane(yPlane, width, height) ?: return
      val source = PlanarYUVLuminanceSource(yData, width, height, 0, 0, width, height, false)
      val bitmap = BinaryBitmap(HybridBinarizer(source))
      try {
        reader.decode(bitmap, hints).text?.takeIf { it.isNotBlank() }?.let(onResult)
      } catch (_: ReaderException) {
        // Ignore frames without a QR code.
      } finally {
        // Runs whether decoding succeeded or threw, so no reader state leaks into the next frame.
        reader.reset()
      }
    } finally {
      // Releases the frame on every return path, including throttled and empty-plane exits.
      image.close()
    }
  }

  // Copies the Y plane into a tightly packed width * height array, dropping row and pixel padding.
  private fun extractTightYPlane(plane: ImageProxy.PlaneProxy, width: Int, height: Int): ByteArray? {
    if (width <= 0 || height <= 0) return null
    val buffer = plane.buffer
    val rowStride = plane.rowStride
    val pixelStride = plane.pixelStride
    val output = ByteArray(width * height)
    // The last row can be shorter than rowStride, hence the min with remaining bytes below.
    val row = ByteArray(rowStride)
    buffer.rewind()
    for (y in 0 until height) {
      val remaining = buffer.remaining()
      // If the buffer runs out early, the remaining output rows stay zero.
      if (remaining <= 0) break
      val length = minOf(rowStride, remaining)
      buffer.get(row, 0, length)
      val outputOffset = y * width
      if (pixelStride == 1) {
        System.arraycopy(row, 0, output, outputOffset, minOf(width, length))
      } else {
        var x = 0
        var input = 0
        // With pixelStride 2, input bytes 0, 2, 4 fill output columns 0, 1, 2.
        while (x < width && input < length) {
          output[outputOffset + x] = row[input]
          x++
          input += pixelStride
        }
      }
    }
    return output
  }
}
