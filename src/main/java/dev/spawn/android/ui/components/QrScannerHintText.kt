/*
 * Renders a fixed hint string as small themed text; callers build it with the hint and then invoke
 * it from inside a composable.
 */
package dev.spawn.android.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class QrScannerHintText(
    private val hint: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = hint,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
