/*
 * Renders session commands as rows of a lazy list. SubAgentCommandItem holds the command list and
 * palette and is invoked once per row index. It wraps that command in a rounded, raised full-width
 * surface. SubAgentCommandContent lays the command out as a header line followed by optional text,
 * lifecycle and error lines.
 */
package dev.spawn.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.SessionCommand
import dev.spawn.android.ui.theme.SpawnColors
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.monoTextStyle

/** Lazy list item that shows one session command on a raised, rounded full-width surface. */
class SubAgentCommandItem(
  private val items: List<SessionCommand>,
  private val colors: SpawnColors,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must be within 0 until items.size or this throws, so the row count given to the
    // lazy list has to match this list.
    val command = items[index]
    Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(SpawnRadius.control),
      color = colors.surfaceRaised,
    ) {
      SubAgentCommandContent(command = command, colors = colors)
    }
  }
}

/**
 * One read-only command: "#id · action · state", its text (three lines at most), the message
 * lifecycle and the error when there is one.
 */
@Composable
internal fun SubAgentCommandContent(command: SessionCommand, colors: SpawnColors) {
  Column(
    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
    verticalArrangement = Arrangement.spacedBy(2.dp),
  ) {
    Text(
      text = "#${command.commandId} · ${command.action} · ${command.state}",
      style = monoTextStyle,
      color = when (command.succeeded) {
        true -> colors.success
        false -> colors.danger
        null -> colors.textSecondary
      },
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    // Null or whitespace-only text such as "  " adds no row at all, rather than an empty line.
    command.text?.takeIf { it.isNotBlank() }?.let {
      Text(it, style = MaterialTheme.typography.bodySmall, color = colors.textPrimary, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
    command.message?.let {
      // The label depends on both the message and the command's creation time, so both are passed
      // in.
      Text(it.lifecycleLabel(command.createdAtMs), style = MaterialTheme.typography.bodySmall, color = colors.textMuted)
    }
    // The error has no maxLines limit, so unlike the text it is shown in full.
    command.error?.let {
      Text(it, style = MaterialTheme.typography.bodySmall, color = colors.danger)
    }
  }
}
