/*
 * Holds the fixed dark-theme colors as properties on a singleton, each written as a 0xAARRGGBB
 * literal; the names mostly match SpawnColors fields, except that pageCanvas stands where
 * SpawnColors has canvas.
 */
package dev.spawn.android.ui.theme

import androidx.compose.ui.graphics.Color

object SpawnDarkPalette {
    val appShell = Color(0xFF0B0B0D)
    val pageCanvas = Color(0xFF0E0E10)
    val surface = Color(0xFF161619)
    val surfaceRaised = Color(0xFF202025)
    val surfaceHover = Color(0xFF2A2A31)
    val border = Color(0xFF25252B)
    val borderStrong = Color(0xFF34343D)

    val textPrimary = Color(0xFFECEBE8)
    val textSecondary = Color(0xFF9897A0)
    val textMuted = Color(0xFF63626C)

    val primaryAction = Color(0xFFECEBE8)
    val onPrimaryAction = Color(0xFF0E0E10)

    val accent = Color(0xFF9EA8DC)
    val accentButton = Color(0xFF6F7BBF)
    /**
     * Tints reuse the base color's RGB at low alpha: 0x1A is 26 of 255, about 10% opacity, so the
     * surface beneath shows through.
     */
    val accentTint = Color(0x1A9EA8DC)

    val success = Color(0xFF6FB99A)
    val successTint = Color(0x186FB99A)

    val info = Color(0xFF7FAFD4)
    val infoTint = Color(0x187FAFD4)

    val warning = Color(0xFFD6A45C)
    /**
     * Unlike the other tints, this one is fully opaque (alpha 0xFF).
     */
    val warningTint = Color(0xFF1B1712)

    val danger = Color(0xFFD4726A)
    val dangerTint = Color(0x1AD4726A)

    val userBubble = Color(0xFF1B1C23)
    val userBubbleBorder = Color(0xFF282A36)

    /**
     * The chart series reuse the accent, info, success and warning values exactly.
     */
    val chartCpu = Color(0xFF9EA8DC)
    val chartMem = Color(0xFF7FAFD4)
    val chartGpu = Color(0xFF6FB99A)
    val chartWarn = Color(0xFFD6A45C)
}
