package dev.spawn.android.ui.theme

import androidx.compose.ui.graphics.Color

object SpawnDarkPalette {
    val AppShell = Color(0xFF0B0B0D)
    val PageCanvas = Color(0xFF0E0E10)
    val Surface = Color(0xFF161619)
    val SurfaceRaised = Color(0xFF202025)
    val SurfaceHover = Color(0xFF2A2A31)
    val Border = Color(0xFF25252B)
    val BorderStrong = Color(0xFF34343D)

    val TextPrimary = Color(0xFFECEBE8)
    val TextSecondary = Color(0xFF9897A0)
    val TextMuted = Color(0xFF63626C)

    val PrimaryAction = Color(0xFFECEBE8)
    val OnPrimaryAction = Color(0xFF0E0E10)

    val Accent = Color(0xFF9EA8DC)
    val AccentButton = Color(0xFF6F7BBF)
    /**
     * Alpha 0x1A is 26/255, about 10% Accent over the layer beneath.
     */
    val AccentTint = Color(0x1A9EA8DC)

    val Success = Color(0xFF6FB99A)
    val SuccessTint = Color(0x186FB99A)

    val Info = Color(0xFF7FAFD4)
    val InfoTint = Color(0x187FAFD4)

    val Warning = Color(0xFFD6A45C)
    /**
     * Opaque, unlike the other tints, so it hides the layer below.
     */
    val WarningTint = Color(0xFF1B1712)

    val Danger = Color(0xFFD4726A)
    val DangerTint = Color(0x1AD4726A)

    val UserBubble = Color(0xFF1B1C23)
    val UserBubbleBorder = Color(0xFF282A36)

    /**
     * Chart series reuse the Accent, Info, Success and Warning values.
     */
    val ChartCpu = Color(0xFF9EA8DC)
    val ChartMem = Color(0xFF7FAFD4)
    val ChartGpu = Color(0xFF6FB99A)
    val ChartWarn = Color(0xFFD6A45C)
}
