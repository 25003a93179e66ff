package dev.spawn.android.ui.theme

import androidx.compose.ui.graphics.Color

object SpawnLightPalette {
    val AppShell = Color(0xFFF1EFEA)
    val PageCanvas = Color(0xFFF8F7F4)
    val Surface = Color(0xFFFFFFFF)
    val SurfaceRaised = Color(0xFFEFEDE7)
    val SurfaceHover = Color(0xFFE6E4DC)
    val Border = Color(0xFFE6E4DD)
    val BorderStrong = Color(0xFFD3D0C7)

    val TextPrimary = Color(0xFF17171A)
    val TextSecondary = Color(0xFF595860)
    val TextMuted = Color(0xFF8C8B94)
    val PrimaryAction = Color(0xFF17171A)
    val OnPrimaryAction = Color(0xFFF8F7F4)
    val Accent = Color(0xFF4C5799)
    val AccentButton = Color(0xFF3E4885)
    /**
     * Alpha 0x12 is 18/255, about 7%, so this and the other translucent tints blend with the
     * surface beneath.
     */
    val AccentTint = Color(0x124C5799)
    val Success = Color(0xFF2E7D63)
    val SuccessTint = Color(0x122E7D63)
    val Info = Color(0xFF3A6F99)
    val InfoTint = Color(0x123A6F99)
    val Warning = Color(0xFFA86E22)
    /**
     * Unlike the other tints, this one is fully opaque.
     */
    val WarningTint = Color(0xFFF9F2E6)
    val Danger = Color(0xFFB54B43)
    val DangerTint = Color(0x12B54B43)
    val UserBubble = Color(0xFFEEEDF5)
    val UserBubbleBorder = Color(0xFFDBD9E8)
    /**
     * Chart colors repeat the status values as separate vals; editing one leaves the other
     * unchanged.
     */
    val ChartCpu = Color(0xFF4C5799)
    val ChartMem = Color(0xFF3A6F99)
    val ChartGpu = Color(0xFF2E7D63)
    val ChartWarn = Color(0xFFA86E22)
}
