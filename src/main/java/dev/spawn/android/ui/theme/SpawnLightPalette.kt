/*
 * Light-theme colours as Compose Color constants in 0xAARRGGBB form, grouped into surfaces, text,
 * actions, status tones, chat bubbles and chart series.
 */
package dev.spawn.android.ui.theme

import androidx.compose.ui.graphics.Color

object SpawnLightPalette {
    val appShell = Color(0xFFF1EFEA)
    val pageCanvas = Color(0xFFF8F7F4)
    val surface = Color(0xFFFFFFFF)
    val surfaceRaised = Color(0xFFEFEDE7)
    val surfaceHover = Color(0xFFE6E4DC)
    val border = Color(0xFFE6E4DD)
    val borderStrong = Color(0xFFD3D0C7)

    val textPrimary = Color(0xFF17171A)
    val textSecondary = Color(0xFF595860)
    val textMuted = Color(0xFF8C8B94)
    /**
     * Same value as textPrimary, and onPrimaryAction reuses pageCanvas.
     */
    val primaryAction = Color(0xFF17171A)
    val onPrimaryAction = Color(0xFFF8F7F4)
    val accent = Color(0xFF4C5799)
    val accentButton = Color(0xFF3E4885)
    /**
     * An alpha byte of 0x12 makes these tints faint overlays of their base colour, but warningTint
     * is fully opaque.
     */
    val accentTint = Color(0x124C5799)
    val success = Color(0xFF2E7D63)
    val successTint = Color(0x122E7D63)
    val info = Color(0xFF3A6F99)
    val infoTint = Color(0x123A6F99)
    val warning = Color(0xFFA86E22)
    val warningTint = Color(0xFFF9F2E6)
    val danger = Color(0xFFB54B43)
    val dangerTint = Color(0x12B54B43)
    val userBubble = Color(0xFFEEEDF5)
    val userBubbleBorder = Color(0xFFDBD9E8)
    /**
     * Chart series reuse the accent, info, success and warning values exactly.
     */
    val chartCpu = Color(0xFF4C5799)
    val chartMem = Color(0xFF3A6F99)
    val chartGpu = Color(0xFF2E7D63)
    val chartWarn = Color(0xFFA86E22)
}
