package dev.spawn.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * App-owned semantic palette for dark and light themes.
 */
data class SpawnColors(
    val isDark: Boolean,
    val appShell: Color,
    val canvas: Color,
    val surface: Color,
    val surfaceRaised: Color,
    val surfaceHover: Color,
    val border: Color,
    val borderStrong: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val primaryAction: Color,
    val onPrimaryAction: Color,
    val accent: Color,
    val accentButton: Color,
    val accentTint: Color,
    val success: Color,
    val successTint: Color,
    val info: Color,
    val infoTint: Color,
    val warning: Color,
    val warningTint: Color,
    val danger: Color,
    val dangerTint: Color,
    val userBubble: Color,
    val userBubbleBorder: Color,
    val chartCpu: Color,
    val chartMem: Color,
    val chartGpu: Color,
    val chartWarn: Color,
)
