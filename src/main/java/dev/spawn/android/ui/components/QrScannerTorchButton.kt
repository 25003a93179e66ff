/*
 * Draws an icon button that flips a shared torch flag, enabled only while the shared camera
 * reference holds a camera that reports a flash unit. Because it reads and writes the caller's own
 * MutableState objects, any code observing torchOn sees each toggle.
 */
package dev.spawn.android.ui.components

import androidx.camera.core.Camera
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class QrScannerTorchButton(
    private val cameraRef: MutableState<Camera?>,
    private val torchOn: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val camera = cameraRef.value
        // A null camera and a camera without a flash unit both give false, which disables the
        // button.
        val hasFlash = camera?.cameraInfo?.hasFlashUnit() == true
        IconButton(
            onClick = { torchOn.value = !torchOn.value },
            modifier = Modifier.size(40.dp),
            enabled = hasFlash,
        ) {
            QrScannerTorchIcon(torchOn)()
        }
    }
}
