package dev.spawn.android.ui.features

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.MissionTaskRow
import dev.spawn.android.ui.components.MinimalStatusText
import dev.spawn.android.ui.components.formatRelativeTime
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.monoTextStyle
import dev.spawn.android.ui.theme.numericMetaStyle

// Card for a mission task: shows its id, kind, state, title and optional agent and report
// details; tapping the card toggles the report when one exists.
@Composable
private fun MissionTaskRowCard(row: MissionTaskRow, onInspectAgent: (String) -> Unit) {
    val colors = SpawnThemeTokens.colors
    // Keyed on row.id so the expanded flag survives recomposition and configuration changes, but
    // starts collapsed again when this card is reused for a different task.
    var expanded by rememberSaveable(row.id) { mutableStateOf(false) }
    // A gate verdict alone is enough to make the card expandable. Blank strings count as absent.
    val hasReport = !row.reportExcerpt.isNullOrBlank() || !row.gateVerdict.isNullOrBlank()

    // Branch order matters: isDone wins over isActive, and the "reported" state only applies when
    // neither flag is set.
    val (dotColor, textColor) = when {
        row.isDone -> colors.success to colors.success
        row.isActive -> colors.accent to colors.accent
        row.state == "reported" -> colors.warning to colors.warning
        else -> colors.textMuted to colors.textMuted
    }

    // Prefers agentId and falls back to sessionId. When both are null or blank, this is null and
    // no inspect link is shown.
    val inspectTarget = row.agentId?.takeIf(String::isNotBlank) ?: row.sessionId?.takeIf(String::isNotBlank)

    // The clip comes before clickable so the ripple follows the rounded corners instead of the
    // rectangular bounds.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SpawnRadius.nestedCard))
            .clickable(enabled = hasReport) { expanded = !expanded },
        shape = RoundedCornerShape(SpawnRadius.nestedCard),
        color = colors.surface
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .animateContentSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "#${row.id}",
                    style = monoTextStyle,
                    color = colors.textMuted
                )
                row.kind?.takeIf(String::isNotBlank)?.let { kind ->
                    Surface(
                        shape = RoundedCornerShape(SpawnRadius.micro),
                        color = colors.surfaceRaised
                    ) {
                        Text(
                            text = kind,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                            color = colors.textMuted
                        )
                    }
                }
                // The weighted spacer pushes the status and chevron to the trailing edge.
                Spacer(Modifier.weight(1f))
                MinimalStatusText(label = row.stateLabel, color = dotColor, textColor = textColor)
                if (hasReport) {
                    Icon(
                        imageVector = if (expanded) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown,
                        contentDescription = if (expanded) "收起汇报" else "展开汇报",
                        modifier = Modifier.size(16.dp),
                        tint = colors.textMuted
                    )
                }
            }

            // A blank title falls back to the task id, so the line is never empty.
            Text(
                text = row.title.ifBlank { "Task #${row.id}" },
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = colors.textPrimary,
                maxLines = if (expanded) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis
            )

            // The meta row is only laid out when it has something to show. An empty Row would
            // still add the column's 6.dp spacing.
            if (inspectTarget != null || row.updatedAtMs != null || (hasReport && !expanded)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    inspectTarget?.let { target ->
                        Text(
                            text = "${row.agentId?.takeIf(String::isNotBlank) ?: target.take(12)} →",
                            style = monoTextStyle,
                            color = colors.accent,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .clip(RoundedCornerShape(SpawnRadius.tag))
                                .clickable { onInspectAgent(target) }
                                .padding(vertical = 2.dp)
                        )
                    }
                    row.updatedAtMs?.let { updatedAt ->
                        val stamp = formatRelativeTime(updatedAt)
                        // A "—" result from formatRelativeTime is not shown, so no lone dash
                        // appears in the meta row.
                        if (stamp != "—") {
                            Text(
                                text = stamp,
                                style = numericMetaStyle,
                                color = colors.textMuted
                            )
                        }
                    }
                    // Pushes the expand hint to the trailing edge after the agent link and
                    // timestamp.
                    Spacer(Modifier.weight(1f))
                    if (hasReport && !expanded) {
                        Text(
                            text = "点击展开汇报",
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.textMuted
                        )
                    }
                }
            }

            // hasReport is checked again because expanded can stay true after the same row loses
            // its report. The click toggle no longer runs then, so it cannot be reset.
            if (expanded && hasReport) {
                HorizontalDivider(thickness = 0.5.dp, color = colors.border.copy(alpha = 0.3f))
                row.gateVerdict?.takeIf(String::isNotBlank)?.let { verdict ->
                    Text(
                        text = "Gate：$verdict",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Medium,
                        color = colors.warning
                    )
                }
                row.reportExcerpt?.takeIf(String::isNotBlank)?.let { excerpt ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth(),
                        shape = RoundedCornerShape(SpawnRadius.control),
                        color = colors.surfaceRaised
                    ) {
                        Text(
                            text = excerpt,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                            style = monoTextStyle,
                            color = colors.textSecondary,
                            maxLines = Int.MAX_VALUE,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
