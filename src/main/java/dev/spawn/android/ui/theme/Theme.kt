/*
 * Builds the app's Compose theme by resolving a ThemeMode to dark or light and choosing the
 * matching SpawnColors. It then restyles the hosting activity's system bars, publishes the colours
 * through LocalSpawnColors and mirrors a subset into a Material 3 scheme under MaterialTheme. Two
 * bottom-sheet helpers complete it: one styles the sheet's dialog window bars from a dark flag the
 * caller passes in, and one draws the drag handle. Because that flag is separate from SpawnTheme's
 * choice, callers must keep the two in agreement.
 */
package dev.spawn.android.ui.theme

import android.graphics.Color
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import dev.spawn.android.data.model.ThemeMode

/**
 * Arguments are positional, so their order must match SpawnColors' parameter order exactly;
 * swapping two Color values would still compile. LightColors follows the same order with false in
 * the first slot.
 */
private val DarkColors = SpawnColors(
    true,
    SpawnDarkPalette.appShell,
    SpawnDarkPalette.pageCanvas,
    SpawnDarkPalette.surface,
    SpawnDarkPalette.surfaceRaised,
    SpawnDarkPalette.surfaceHover,
    SpawnDarkPalette.border,
    SpawnDarkPalette.borderStrong,
    SpawnDarkPalette.textPrimary,
    SpawnDarkPalette.textSecondary,
    SpawnDarkPalette.textMuted,
    SpawnDarkPalette.primaryAction,
    SpawnDarkPalette.onPrimaryAction,
    SpawnDarkPalette.accent,
    SpawnDarkPalette.accentButton,
    SpawnDarkPalette.accentTint,
    SpawnDarkPalette.success,
    SpawnDarkPalette.successTint,
    SpawnDarkPalette.info,
    SpawnDarkPalette.infoTint,
    SpawnDarkPalette.warning,
    SpawnDarkPalette.warningTint,
    SpawnDarkPalette.danger,
    SpawnDarkPalette.dangerTint,
    SpawnDarkPalette.userBubble,
    SpawnDarkPalette.userBubbleBorder,
    SpawnDarkPalette.chartCpu,
    SpawnDarkPalette.chartMem,
    SpawnDarkPalette.chartGpu,
    SpawnDarkPalette.chartWarn,
)

private val LightColors = SpawnColors(
    false,
    SpawnLightPalette.appShell,
    SpawnLightPalette.pageCanvas,
    SpawnLightPalette.surface,
    SpawnLightPalette.surfaceRaised,
    SpawnLightPalette.surfaceHover,
    SpawnLightPalette.border,
    SpawnLightPalette.borderStrong,
    SpawnLightPalette.textPrimary,
    SpawnLightPalette.textSecondary,
    SpawnLightPalette.textMuted,
    SpawnLightPalette.primaryAction,
    SpawnLightPalette.onPrimaryAction,
    SpawnLightPalette.accent,
    SpawnLightPalette.accentButton,
    SpawnLightPalette.accentTint,
    SpawnLightPalette.success,
    SpawnLightPalette.successTint,
    SpawnLightPalette.info,
    SpawnLightPalette.infoTint,
    SpawnLightPalette.warning,
    SpawnLightPalette.warningTint,
    SpawnLightPalette.danger,
    SpawnLightPalette.dangerTint,
    SpawnLightPalette.userBubble,
    SpawnLightPalette.userBubbleBorder,
    SpawnLightPalette.chartCpu,
    SpawnLightPalette.chartMem,
    SpawnLightPalette.chartGpu,
    SpawnLightPalette.chartWarn,
)

/**
 * Static local, so a new value recomposes the whole provided subtree rather than tracking readers.
 * Composables outside any SpawnTheme fall back to the dark palette.
 */
val LocalSpawnColors = staticCompositionLocalOf<SpawnColors> { DarkColors }

@Composable
fun SpawnTheme(
    mode: ThemeMode = ThemeMode.DARK,
    content: @Composable () -> Unit,
) {
    // SYSTEM reads the current configuration, so a device theme switch recomposes and flips the
    // palette without any stored preference changing.
    val dark = when (mode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    val view = LocalView.current
    // Skipped in previews, where there is no real activity window to restyle.
    if (!view.isInEditMode) {
        // Re-apply the edge-to-edge bar styles whenever the dark/light choice changes.
        DisposableEffect(dark) {
            // If the view's context is not a ComponentActivity itself, for example a wrapping
            // context, the cast yields null and bar styling is skipped.
            val activity = view.context as? ComponentActivity
            if (activity != null) {
                activity.enableEdgeToEdge(
                    statusBarStyle = if (dark) {
                        SystemBarStyle.dark(Color.TRANSPARENT)
                    } else {
                        // In the light style the second argument is the scrim used when the device
                        // is in dark mode while the app is forced light.
                        SystemBarStyle.light(Color.TRANSPARENT, Color.argb(0x80, 0x1b, 0x1b, 0x1b))
                    },
                    navigationBarStyle = if (dark) {
                        SystemBarStyle.dark(Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(Color.TRANSPARENT, Color.argb(0x80, 0x1b, 0x1b, 0x1b))
                    },
                )
            }
            // Nothing is undone on dispose, so the last applied bar styles stay on the activity
            // after this theme leaves composition.
            onDispose { }
        }
    }

    // One selection feeds both the custom local and the Material bridge, so the two can never
    // disagree.
    val c = if (dark) DarkColors else LightColors

    // Bridge to Material 3 so component libraries still find their hooks.
    val m3 = if (dark) {
        // Slots not listed here keep darkColorScheme's defaults. Note that primary takes the
        // accent colour while onPrimary takes onPrimaryAction.
        darkColorScheme(
            primary = c.accent,
            onPrimary = c.onPrimaryAction,
            background = c.canvas,
            onBackground = c.textPrimary,
            surface = c.surface,
            onSurface = c.textPrimary,
            surfaceVariant = c.surfaceRaised,
            onSurfaceVariant = c.textSecondary,
            outline = c.borderStrong,
            outlineVariant = c.border,
            error = c.danger,
            surfaceContainer = c.surface,
            surfaceContainerHigh = c.surfaceRaised,
        )
    } else {
        lightColorScheme(
            primary = c.accent,
            onPrimary = c.onPrimaryAction,
            background = c.canvas,
            onBackground = c.textPrimary,
            surface = c.surface,
            onSurface = c.textPrimary,
            surfaceVariant = c.surfaceRaised,
            onSurfaceVariant = c.textSecondary,
            outline = c.borderStrong,
            outlineVariant = c.border,
            error = c.danger,
            surfaceContainer = c.surface,
            surfaceContainerHigh = c.surfaceRaised,
        )
    }

    // The provider wraps MaterialTheme so content can read both LocalSpawnColors and
    // MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalSpawnColors provides c) {
        MaterialTheme(
            colorScheme = m3,
            typography = spawnTypography,
            content = content,
        )
    }
}

/**
 * Paints the navigation bar of the dialog window hosting a bottom sheet with
 * the palette's surface colour, turns off the system's contrast scrim and
 * matches the bar icon appearance to the current dark/light choice.
 */
@Composable
fun SyncSheetSystemBars(dark: Boolean) {
    val view = LocalView.current
    if (view.isInEditMode) return
    // Keyed on dark so the window is restyled whenever the caller's flag flips.
    DisposableEffect(view, dark) {
        // The parent is a DialogWindowProvider only when composed inside a dialog-backed window
        // such as a Compose dialog or sheet. Otherwise this is null and nothing changes.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        if (dialogWindow != null) {
            @Suppress("DEPRECATION")
            dialogWindow.navigationBarColor = if (dark) {
                // Reads the palettes directly rather than LocalSpawnColors, so the result depends
                // only on the dark argument.
                SpawnDarkPalette.surface.toArgb()
            } else {
                SpawnLightPalette.surface.toArgb()
            }
            // Keep Android from painting its own scrim over the surface-coloured nav bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                dialogWindow.isNavigationBarContrastEnforced = false
            }
            // Match icon glyphs to the bar luminance so they stay visible
            // against the surface-coloured nav bar.
            val controller = WindowCompat.getInsetsController(dialogWindow, view)
            // A light appearance means dark glyphs, so a light sheet gets dark icons. The status
            // bar is switched the same way.
            controller.isAppearanceLightNavigationBars = !dark
            controller.isAppearanceLightStatusBars = !dark
        }
        // Nothing is restored on dispose, because the dialog window goes away with the sheet.
        onDispose { }
    }
}

/**
 * Centered grab-handle pill rendered at the top of a bottom sheet. Uses
 * [border-strong] for visibility against [border] sheet chrome without
 * being too loud.
 */
@Composable
fun SpawnSheetDragHandle() {
    val s = SpawnThemeTokens.colors
    // The padding is applied before size, so it sits outside the 32 by 4 dp pill and makes the
    // slot 24 dp tall. The 999 dp radius clamps to fully rounded ends.
    Box(
        modifier = Modifier
            .padding(vertical = 10.dp)
            .size(width = 32.dp, height = 4.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(s.borderStrong),
    )
}
