/*
 * Draws a fixed text label for a button row in the theme's secondary text color; the row scope
 * passed in goes unused.
 */
package dev.spawn.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.spawn.android.ui.theme.SpawnColors

class CancelButtonLabel(
    private val colors: SpawnColors,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("取消", color = colors.textSecondary)
    }
}
