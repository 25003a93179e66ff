/*
 * Draws the 18 dp torch icon, tinted from a shared torch flag so it recolours whenever that state
 * changes.
 */
package dev.spawn.android.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class QrScannerTorchIcon(
    private val torchOn: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = SpawnIcons.torch,
            contentDescription = "闪光灯",
            modifier = Modifier.size(18.dp),
            tint = if (torchOn.value) {
                Color.Black
            } else {
                Color.White
            },
        )
    }
}
