/*
 * Renders one Feature as a scrollable modal bottom sheet: a head of badges, title and id, a
 * four-pill evidence summary, then sections for blocker, gaps, owner, objectives, evidence
 * records, relations and files. Every section except the evidence records is drawn only when its
 * data is present. FeatureInspectorSheet reads everything from the passed Feature and resolves
 * relation targets through featureById; it keeps no state beyond the sheet and scroll state. The
 * private composables below each draw one card's content, and MetaLine joins their optional fields
 * into one muted line. Taps leave the sheet only through onJumpToFeature with a resolved relation
 * target and onInspectOwnerSession with the owner's session id.
 */
package dev.spawn.android.ui.features

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.spawn.android.data.model.Feature
import dev.spawn.android.data.model.FeatureBlocker
import dev.spawn.android.data.model.FeatureGap
import dev.spawn.android.data.model.FeatureLanding
import dev.spawn.android.data.model.FeatureObjective
import dev.spawn.android.data.model.FeatureOwner
import dev.spawn.android.data.model.FeatureRelation
import dev.spawn.android.data.model.FeatureTask
import dev.spawn.android.data.model.FeatureVerification
import dev.spawn.android.ui.components.MinimalStatusText
import dev.spawn.android.ui.components.TagChip
import dev.spawn.android.ui.components.featureStateColors
import dev.spawn.android.ui.components.formatRelativeTime
import dev.spawn.android.ui.theme.SpawnColors
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnSheetDragHandle
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.SyncSheetSystemBars
import dev.spawn.android.ui.theme.monoTextStyle
import dev.spawn.android.ui.theme.numericMetaStyle

/**
 * Read-only Feature detail sheet. Relations jump to their target feature and
 * the owner card opens the owner's session when it has one.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun FeatureInspectorSheet(
    feature: Feature,
    featureById: Map<String, Feature>,
    onJumpToFeature: (Feature) -> Unit,
    onInspectOwnerSession: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Theme colors are read once here and passed down to the section helpers, so every card uses
    // the same palette.
    val colors = SpawnThemeTokens.colors
    // skipPartiallyExpanded = true opens the sheet fully expanded instead of stopping at a
    // half-height state, so the scrolling column starts with its whole viewport.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // featureStateColors yields three colors for the state, destructured by position as dot, tint
    // and text; only the state badge in FeatureBadges uses them.
    val (dot, tint, txt) = featureStateColors(feature.state, colors)

    // The scrim is darker in dark theme (40% black) than in light theme (25% black).
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = SpawnRadius.sheet, topEnd = SpawnRadius.sheet),
        containerColor = colors.surface,
        contentColor = colors.textPrimary,
        scrimColor = Color.Black.copy(alpha = if (colors.isDark) 0.4f else 0.25f),
        dragHandle = { SpawnSheetDragHandle() },
    ) {
        // Composed inside the sheet content, so it is active exactly as long as the sheet is, with
        // the current dark-theme flag.
        SyncSheetSystemBars(colors.isDark)
        // Modifier order matters: verticalScroll comes before the paddings, so the navigation-bar
        // inset and the 18 and 26 dp paddings scroll with the content instead of forming a fixed
        // frame; the 14 dp spacing separates every top-level section.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 18.dp)
                .padding(bottom = 26.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // head
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // FeatureBadges emits several siblings directly into this FlowRow, so each badge
                // can wrap to a new line on its own.
                FeatureBadges(feature, dot, tint, txt, colors)
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    feature.title,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                )
                // The raw id sits under the title in monospace; the summary line appears only when
                // it is non-null.
                Text(feature.id, style = monoTextStyle, color = colors.textMuted)
                feature.summary?.let {
                    Text(it, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            }

            // Each pill in this summary is green with a check when its condition holds, and muted
            // with a cross otherwise.
            Surface(
                color = colors.surfaceRaised,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row {
                            // Active when tasksTotal is positive; it does not look at the tasks
                            // list drawn further down.
                            EvidenceBoolPill("任务", feature.evidence.tasksTotal > 0, Modifier.weight(1f))
                            // weight(1f) on both pills splits the row equally after the 6 dp
                            // spacer.
                            Spacer(Modifier.width(6.dp))
                            // Active when at least one landing exists, whatever that landing's
                            // kind.
                            EvidenceBoolPill(
                                "GitHub",
                                active = feature.evidence.landings.isNotEmpty(),
                                Modifier.weight(1f),
                            )
                        }
                        Row {
                            // A passed verification and a successful deploy, as the feature's
                            // verified and live flags record them.
                            EvidenceBoolPill("验证", feature.verified, Modifier.weight(1f))
                            Spacer(Modifier.width(6.dp))
                            EvidenceBoolPill("发布", feature.live, Modifier.weight(1f))
                        }
                    }
                }
            }

            // blocker
            feature.blocked?.let { b ->
                Surface(
                    color = colors.dangerTint,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Drawn only when feature.blocked is non-null; the same condition adds the
                    // blocked badge in FeatureBadges.
                    BlockerContent(b, colors)
                }
            }

            // gaps
            if (feature.gaps.isNotEmpty()) {
                // Every gap is listed, with no cap, under a header that carries the gap count;
                // each gap gets its own warning-tinted card.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "证据缺口 (${feature.gaps.size})",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    feature.gaps.forEach { g ->
                        Surface(
                            color = colors.warningTint,
                            shape = RoundedCornerShape(10.dp),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            GapContent(g, colors)
                        }
                    }
                }
            }

            (feature.owner ?: feature.lastOwner)?.let { owner ->
                val hasSession = !owner.sessionId.isNullOrBlank()
                // The owner falls back to lastOwner when there is no current owner. The card is
                // clickable only when that owner's sessionId is non-blank, so a null or blank id
                // leaves it inert. clip comes before clickable so the ripple stays inside the
                // rounded corners.
                Surface(
                    color = colors.surfaceRaised,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(enabled = hasSession) { owner.sessionId?.let(onInspectOwnerSession) },
                ) {
                    // The feature is passed along only so OwnerContent can tell a current owner
                    // from the lastOwner fallback.
                    OwnerContent(colors, owner, feature)
                }
            }

            // Detailed rows take precedence. When objectiveRows has entries they are drawn as
            // cards and the plain objective ids are ignored; the chips appear only when
            // objectiveRows is empty. The whole section is skipped when both lists are empty.
            val objectiveRows = feature.objectiveRows
            val objectiveChips = feature.objectives
            if (objectiveRows.isNotEmpty() || objectiveChips.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "关联目标 (Objectives)",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    if (objectiveRows.isNotEmpty()) {
                        objectiveRows.forEach { o ->
                            Surface(
                                color = colors.surfaceRaised,
                                shape = RoundedCornerShape(10.dp),
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                ObjectiveContent(o, colors)
                            }
                        }
                    } else {
                        // Fallback chips; ObjectiveChips reads feature.objectives itself, which is
                        // the same list checked above as objectiveChips.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            ObjectiveChips(feature = feature)
                        }
                    }
                }
            }

            // This section is always drawn, even with no evidence. The header counts use the full
            // totals while the lists below are capped, so 7 landings read as 7 in the header but
            // only the first 4 cards appear.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "任务与落地证据 (${feature.evidence.tasksTotal} 任务 · ${feature.evidence.landings.size} 落地 · ${feature.evidence.verifications.size} 验证)",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
                // take(4) keeps the first four landings in the order the list holds them; nothing
                // is sorted here.
                feature.evidence.landings.take(4).forEach { l ->
                    Surface(
                        color = colors.surfaceRaised,
                        shape = RoundedCornerShape(9.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        LandingContent(l, colors)
                    }
                }
                // A verification counts as passed only when its result equals pass ignoring case,
                // so PASS and Pass match but passed does not; any other result gets the warning
                // tint.
                feature.evidence.verifications.take(4).forEach { v ->
                    val pass = v.result.equals("pass", ignoreCase = true)
                    Surface(
                        color = if (pass) colors.successTint else colors.warningTint,
                        shape = RoundedCornerShape(9.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        VerificationContent(v, pass, colors)
                    }
                }
                // Tasks are capped at five, one more than landings and verifications.
                feature.evidence.tasks.take(5).forEach { task ->
                    Surface(
                        color = colors.surfaceRaised,
                        shape = RoundedCornerShape(9.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        TaskContent(task, colors)
                    }
                }
            }

            if (feature.relations.isNotEmpty()) {
                // Every relation is listed, and each target id is looked up in featureById; an id
                // with no entry yields a null target.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "依赖与关联 (${feature.relations.size})",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    feature.relations.forEach { rel ->
                        val target = featureById[rel.target]
                        // A relation card is tappable only when its target resolved, and a tap
                        // hands that Feature to onJumpToFeature; unresolved ids render as inert
                        // rows.
                        Surface(
                            color = colors.surfaceRaised,
                            shape = RoundedCornerShape(9.dp),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(9.dp))
                                .clickable(enabled = target != null) { target?.let(onJumpToFeature) },
                        ) {
                            RelationContent(rel, target, colors)
                        }
                    }
                }
            }

            if (feature.files.isNotEmpty()) {
                // At most ten file paths are shown, one line each, ellipsized at the end; the
                // header still carries the full count.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "关联文件 (${feature.files.size})",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    feature.files.take(10).forEach { file ->
                        Text(
                            file,
                            color = colors.textMuted,
                            style = monoTextStyle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Adds 4 dp after the last section, on top of the 14 dp column spacing and the 26 dp
            // bottom padding.
            Spacer(Modifier.height(4.dp))
        }
    }
}

// ——— small atoms ———

@Composable
private fun EvidenceBoolPill(label: String, active: Boolean, modifier: Modifier = Modifier) {
    // Colors come straight from the theme here rather than from a parameter, unlike the section
    // helpers.
    val colors = SpawnThemeTokens.colors
    Surface(
        color = if (active) colors.successTint else colors.surface,
        shape = RoundedCornerShape(9.dp),
        modifier = modifier,
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 7.dp),
        ) {
            // The icon has no content description; the label text next to it carries the meaning,
            // while the check or cross carries the state.
            Icon(
                if (active) Icons.Rounded.Check else Icons.Rounded.Close,
                contentDescription = null,
                tint = if (active) colors.success else colors.textMuted,
                modifier = Modifier.size(12.dp),
            )
            // The leading space separates the label from the 12 dp icon, and maxLines = 1 keeps
            // the pill one line tall in its half-width slot.
            Text(
                " $label",
                color = if (active) colors.success else colors.textMuted,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
    }
}

// ——— sections ———

// State, kind and flag badges of the sheet head; they wrap in the caller's FlowRow.
@Composable
private fun FeatureBadges(feature: Feature, dot: Color, tint: Color, txt: Color, colors: SpawnColors) {
    // The state badge shows the state's label with the dot and text colors, on the state's tint.
    Surface(color = tint, shape = RoundedCornerShape(SpawnRadius.tag)) {
        MinimalStatusText(feature.state.label, dot, txt, Modifier.padding(horizontal = 7.dp, vertical = 2.dp))
    }
    // Badges follow in a fixed order: kind when non-blank, blocked, live but unverified, unowned,
    // then every tag in list order.
    if (feature.kind.isNotBlank()) TagChip(feature.kind)
    if (feature.blocked != null) TagChip("阻塞", colors.danger, colors.dangerTint)
    if (feature.isLiveUnverified) TagChip("上线未验", colors.warning, colors.warningTint)
    if (feature.unowned) TagChip("无人认领", colors.textMuted)
    feature.tags.forEach { TagChip(it, colors.textMuted) }
}

/**
 * Blocker card content: the kind in the header, then the reason and scenario when present, then a
 * meta line of task number, agent id and relative time.
 */
@Composable
private fun BlockerContent(b: FeatureBlocker, colors: SpawnColors) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("阻塞 · ${b.kind}", color = colors.danger, style = MaterialTheme.typography.labelMedium)
        b.reason?.let { Text(it, color = colors.textPrimary, style = MaterialTheme.typography.bodySmall) }
        b.scenario?.let { Text("场景：$it", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall) }
        // listOfNotNull drops missing parts, so a blocker with only atMs yields a single
        // relative-time entry, and MetaLine prints it with no separator.
        MetaLine(listOfNotNull(b.task?.let { "任务 #$it" }, b.agentId, b.atMs?.let { formatRelativeTime(it) }), colors)
    }
}

/**
 * Gap card content: the gap kind as a warning label, the optional detail, and one meta entry per
 * related objective id; an empty objectives list prints no meta line.
 */
@Composable
private fun GapContent(g: FeatureGap, colors: SpawnColors) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(g.kind, color = colors.warning, style = MaterialTheme.typography.labelMedium)
        g.detail?.let { Text(it, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall) }
        MetaLine(g.objectives.map { "目标 #$it" }, colors)
    }
}

// Current owner, or the last one when nobody holds the feature now; the arrow shows when the card
// opens a session.
@Composable
private fun OwnerContent(colors: SpawnColors, owner: FeatureOwner, feature: Feature) {
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left after the optional session hint, so
        // long ids ellipsize instead of pushing the hint off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                if (feature.owner != null) "负责人" else "上一任负责人",
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
            // The display name falls back from agentId to sessionId to a fixed unknown
            // placeholder; only null triggers the fallback, so a blank agentId is still shown as
            // it is.
            Text(
                owner.agentId ?: owner.sessionId ?: "未知",
                color = colors.textPrimary,
                style = monoTextStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            MetaLine(listOfNotNull(owner.kind, owner.state, owner.task?.let { "任务 #$it" }, owner.sinceMs?.let { formatRelativeTime(it) }), colors)
        }
        // This is the same non-blank sessionId test as the card's clickable flag, so the hint
        // shows exactly when a tap does something.
        if (!owner.sessionId.isNullOrBlank()) {
            Text("查看会话 →", color = colors.accent, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Objective row: the id or a dash, the title or a fixed untitled placeholder taking the remaining
 * width, then the status when present.
 */
@Composable
private fun ObjectiveContent(o: FeatureObjective, colors: SpawnColors) {
    Row(
        Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("#${o.id ?: "—"}", color = colors.textMuted, style = monoTextStyle)
        Text(o.title ?: "未命名目标", Modifier.weight(1f), color = colors.textPrimary, style = MaterialTheme.typography.bodySmall)
        o.status?.let { Text(it, color = colors.textSecondary, style = MaterialTheme.typography.labelSmall) }
    }
}

/**
 * Emits one chip per objective id directly into the caller's FlowRow.
 */
@Composable
private fun ObjectiveChips(feature: Feature) {
    feature.objectives.forEach { TagChip("目标 #$it") }
}

/**
 * Landing row: the kind, then the task, objective and commit parts joined with separators, then
 * the relative time when atMs is set.
 */
@Composable
private fun LandingContent(l: FeatureLanding, colors: SpawnColors) {
    Row(
        Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(l.kind, color = colors.success, style = MaterialTheme.typography.labelSmall)
        // take(8) returns a shorter commit whole. When none of the three parts is set, the middle
        // text is empty but still holds the weighted space.
        Text(
            listOfNotNull(l.task?.let { "任务 #$it" }, l.objective?.let { "目标 #$it" }, l.commit?.take(8)).joinToString(" · "),
            Modifier.weight(1f),
            color = colors.textSecondary,
            style = monoTextStyle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        l.atMs?.let { Text(formatRelativeTime(it), color = colors.textMuted, style = numericMetaStyle) }
    }
}

/**
 * Verification card: a pass gets a fixed passed label, anything else shows the raw result text;
 * pass is computed by the caller, so the card tint and the label agree.
 */
@Composable
private fun VerificationContent(v: FeatureVerification, pass: Boolean, colors: SpawnColors) {
    Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (pass) "验证通过" else "验证 ${v.result}",
                Modifier.weight(1f),
                color = if (pass) colors.success else colors.warning,
                style = MaterialTheme.typography.labelMedium,
            )
            v.atMs?.let { Text(formatRelativeTime(it), color = colors.textMuted, style = numericMetaStyle) }
        }
        // The objective number, the verifier and the method are each dropped when null, and the
        // line disappears when all three are.
        MetaLine(listOfNotNull(v.objective?.let { "目标 #$it" }, v.by, v.how), colors)
    }
}

/**
 * Task card: the id or a dash, the kind (an empty string when null) and the state on one row, then
 * a meta line.
 */
@Composable
private fun TaskContent(task: FeatureTask, colors: SpawnColors) {
    Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("#${task.id ?: "—"}", color = colors.textMuted, style = monoTextStyle)
            Text(task.kind.orEmpty(), Modifier.weight(1f), color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
            Text(task.state, color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
        }
        // Revisions appear only when above zero, so 3 gives a revisions entry with 3 and 0 gives
        // none. The review part shows accepted if reviewAccepted, else sent back if
        // reviewSentBack, else nothing, so accepted wins when both are true. lastGate contributes
        // its verdict.
        MetaLine(
            listOfNotNull(
                task.agentId,
                task.revisions.takeIf { it > 0 }?.let { "修订 $it" },
                if (task.reviewAccepted) "已验收" else if (task.reviewSentBack) "已退回" else null,
                task.lastGate?.let { "Gate：${it.verdict}" },
                task.updatedAtMs?.let { formatRelativeTime(it) },
            ),
            colors,
        )
    }
}

// A relation whose target is in this mission shows the target's title and an arrow; others show
// the bare id, muted.
@Composable
private fun RelationContent(rel: FeatureRelation, target: Feature?, colors: SpawnColors) {
    Row(
        Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is used when it holds non-whitespace text; otherwise the relation kind is
        // shown.
        Text(rel.label?.takeIf { it.isNotBlank() } ?: rel.kind, color = colors.textMuted, style = MaterialTheme.typography.labelSmall)
        // Falls back to the raw target id when featureById had no entry for it.
        Text(
            target?.title ?: rel.target,
            Modifier.weight(1f),
            color = if (target != null) colors.textPrimary else colors.textMuted,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (target != null) Text("→", color = colors.accent, style = MaterialTheme.typography.labelMedium)
    }
}

// One muted line of the given parts joined by " · "; nothing when there are none.
@Composable
private fun MetaLine(parts: List<String>, colors: SpawnColors) {
    // Empty parts draw nothing at all, so callers can pass lists that filter down to empty without
    // leaving a blank line.
    if (parts.isNotEmpty()) {
        Text(parts.joinToString(" · "), color = colors.textMuted, style = MaterialTheme.typography.bodySmall)
    }
}
