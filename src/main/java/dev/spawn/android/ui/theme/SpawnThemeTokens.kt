/*
 * Colours are read from LocalSpawnColors through a @Composable getter, so only composable code can
 * use them.
 */
package dev.spawn.android.ui.theme

import androidx.compose.runtime.Composable

object SpawnThemeTokens {
    val colors: SpawnColors
        @Composable
        get() = LocalSpawnColors.current
}
