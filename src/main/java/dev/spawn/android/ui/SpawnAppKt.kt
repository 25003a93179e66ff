package dev.spawn.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.discovery.PairingPayload
import dev.spawn.android.ui.theme.MonoTextStyle
import dev.spawn.android.ui.theme.SpawnThemeTokens

// Asks the user to confirm connecting to the node described by a pairing payload.
@Composable
private fun PairingConfirmDialog(
    payload: PairingPayload,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    // Back press, tapping outside and the cancel button all go to the same onDismiss, so callers
    // cannot tell them apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("连接到 Spawn 节点？", color = colors.textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(payload.name, style = MaterialTheme.typography.titleSmall, color = colors.textPrimary)
                // The full base URL is shown so the user can check the exact address before
                // connecting.
                Text(payload.baseUrl, style = MonoTextStyle, color = colors.textSecondary)
                // The token itself is never rendered here; only whether one is present. An empty
                // token shows no credential line.
                if (payload.token.isNotEmpty()) {
                    Text("包含 Bearer 鉴权凭证", style = MonoTextStyle, color = colors.success)
                }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("连接", color = colors.accent) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = colors.textSecondary) } },
        containerColor = colors.surface,
    )
}
