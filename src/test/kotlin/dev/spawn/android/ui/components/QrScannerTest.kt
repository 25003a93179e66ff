/*
 * Tests QR scanning at two levels. QrAnalyzerTest feeds hand-built luminance frames straight into
 * ZxingQrAnalyzer, whose decoded text goes through routeScannedText to a pairing or a token
 * callback; QrScannerTest opens the scanner dialog from MainActivity's top bar and checks both
 * ways it reports that the camera can't be used. Each frame must come back closed after analyze,
 * as CameraX delivers no further frames while an ImageProxy stays open.
 */
package dev.spawn.android.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import dev.spawn.android.MainActivity
import dev.spawn.android.data.discovery.PairingPayload
import dev.spawn.android.testing.waitForText
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The decode path: camera frames through ZxingQrAnalyzer to the dialog's callbacks. */
@RunWith(RobolectricTestRunner::class)
class QrAnalyzerTest {
    /** A 160x160 luminance frame whose rows carry 16 bytes of padding, as camera buffers do. */
    private class Frame(text: String?) : ImageProxy {
        /**
         * Set by close, so the test can check every frame was released, decoded or not.
         */
        var closed = false
        private val size = 160
        /**
         * Rows are 16 bytes wider than the image, so a reader that steps by width instead of
         * stride would see a skewed picture.
         */
        private val stride = size + 16
        /**
         * -1 is the byte 0xFF, white, for every pixel and the padding; each dark QR module becomes
         * 0, black. With text null the frame stays blank.
         */
        private val y = ByteArray(stride * size) { -1 }.also { bytes ->
            if (text != null) {
                val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
                // BitMatrix is indexed [x, y], so col comes first; module (col, row) lands at byte
                // row * stride + col, e.g. (3, 2) at 2 * 176 + 3 = 355.
                for (row in 0 until size) for (col in 0 until size) if (matrix[col, row]) bytes[row * stride + col] = 0
            }
        }
        private val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            // A new buffer on each call, so every read starts at position 0.
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y)
        }
        override fun close() { closed = true }
        override fun getCropRect() = Rect(0, 0, size, size)
        override fun setCropRect(rect: Rect?) {}
        /**
         * Only the Y plane is supplied; luminance is all the decoder reads.
         */
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getHeight() = size
        override fun getWidth() = size
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane)
        /**
         * Throws, so the test fails if the analyzer reads image info.
         */
        override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
        override fun getImage(): Image? = null
    }

    @Test
    fun decodedFramesReachTheDialogCallbacks() {
        val payloads = mutableListOf<PairingPayload>()
        val tokens = mutableListOf<String>()
        fun analyze(target: String?, vararg frames: Frame) {
            // Routes decoded text with the given target straight into the recording lists.
            val analyzer = ZxingQrAnalyzer { routeScannedText(it, target, payloads::add, tokens::add) }
            frames.forEach {
                // The analyzer skips frames closer than 150 ms to the last one.
                ShadowSystemClock.advanceBy(Duration.ofMillis(200))
                analyzer.analyze(it)
                // Every frame, decoded or blank, must come back closed.
                assertEquals(true, it.closed)
            }
        }
        // No code, then a pairing link, with no target server.
        analyze(null, Frame(null), Frame("spawn://connect?url=http://127.0.0.1:8787&token=tok-1&name=Box"), Frame("tok-2"))
        // Only the pairing link gives a payload; the blank frame and the bare token add nothing.
        assertEquals(listOf(PairingPayload("http://127.0.0.1:8787", "tok-1", "Box")), payloads)
        // A bare token counts only when a server is the target.
        assertEquals(emptyList<String>(), tokens)
        // With a target set, tok-3 is taken as a token and not a token is refused.
        analyze("Box", Frame("tok-3"), Frame("not a token"))
        assertEquals(listOf("tok-3"), tokens)
        // The first call's payload stays the only one.
        assertEquals(1, payloads.size)
    }

}

/** The dialog opened from the top bar, with the camera permission refused, or granted on a device with no camera. */
@RunWith(RobolectricTestRunner::class)
class QrScannerTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun refusedCameraIsReportedAndTheDialogCloses() {
        compose.onNodeWithContentDescription("扫码连接").performClick()
        compose.waitForIdle()
        // Robolectric records the permission request the dialog made rather than showing a prompt.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        // Denial is fed back by calling the activity's result callback with the recorded request
        // code and permissions.
        @Suppress("DEPRECATION")
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.onNodeWithText("无法使用相机").assertExists()
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("无法使用相机").assertDoesNotExist()
    }

    @Test
    fun grantedPermissionWithNoCameraIsReportedAndTheDialogCloses() {
        // Granted up front, so the dialog skips the request and tries to open a camera on a device
        // with none.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithContentDescription("扫码连接").performClick()
        compose.waitForText("此设备没有可用的相机。")
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("无法使用相机").assertDoesNotExist()
    }
}
