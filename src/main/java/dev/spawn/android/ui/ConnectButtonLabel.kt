/*
 * Draws a fixed button label in the theme's accent color at semi-bold weight, so it stands out
 * from CancelButtonLabel; the row scope goes unused.
 */
package dev.spawn.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import dev.spawn.android.ui.theme.SpawnColors

class ConnectButtonLabel(
    private val colors: SpawnColors,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("连接", color = colors.accent, fontWeight = FontWeight.SemiBold)
    }
}
