package dev.spawn.android.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.FlashlightOn
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Radar
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's own icon names, on the Material rounded set. */
object SpawnIcons {
    val arrowUp: ImageVector get() = Icons.Rounded.ArrowUpward
    val check: ImageVector get() = Icons.Rounded.Check
    val chevronDown: ImageVector get() = Icons.Rounded.KeyboardArrowDown
    val command: ImageVector get() = Icons.Rounded.Terminal
    val featureGraph: ImageVector get() = Icons.Rounded.AccountTree
    val qrScan: ImageVector get() = Icons.Rounded.QrCodeScanner
    val radar: ImageVector get() = Icons.Rounded.Radar
    val torch: ImageVector get() = Icons.Rounded.FlashlightOn
}
