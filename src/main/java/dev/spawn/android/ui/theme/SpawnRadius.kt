/*
 * Corner radii in dp; chip's 999.dp exceeds typical heights, giving pill ends.
 */
package dev.spawn.android.ui.theme

import androidx.compose.ui.unit.dp

object SpawnRadius {
    val sheet = 28.dp
    val card = 20.dp
    val nestedCard = 16.dp
    val control = 12.dp
    val tag = 8.dp
    val chip = 999.dp
    val micro = 6.dp
}
