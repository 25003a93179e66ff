package dev.spawn.android.ui.theme

import androidx.compose.ui.unit.dp

object SpawnRadius {
    val Sheet = 28.dp
    val Card = 20.dp
    val NestedCard = 16.dp
    val Control = 12.dp
    val Tag = 8.dp
    /**
     * 999.dp exceeds any chip's half-height, so the corners clamp to fully rounded ends.
     */
    val Chip = 999.dp
    val Micro = 6.dp
}
