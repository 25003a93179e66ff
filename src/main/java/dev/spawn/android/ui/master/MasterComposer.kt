/*
 * Provides the input area for sending text commands with a chosen mode, gated on the result of a
 * write-permission probe. MasterComposer keeps the draft, mode, validation error and
 * pending-restart text as state holders. It passes them to MasterComposerContent while the probe
 * is Writable. submitDraft takes those same holders, validates the draft against the byte limit,
 * and then either sends it at once or, for RESTART, parks the text in pendingRestartText. A
 * non-null pendingRestartText makes MasterComposer show a confirmation dialog, and confirming that
 * dialog performs the send. So a restart send needs submitDraft to run first and the dialog to be
 * confirmed second.
 */
package dev.spawn.android.ui.master

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.MAX_MASTER_TEXT_BYTES
import dev.spawn.android.data.model.MasterCodec
import dev.spawn.android.data.model.MasterMode
import dev.spawn.android.data.model.WriteProbeState
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens

/**
 * Shows one of three probe states: a spinner while checking, a tappable read-only notice, or the
 * input card. Sending only happens through submitDraft() or the restart dialog, and both require a
 * Writable probe.
 */
@Composable
fun MasterComposer(
    writeProbe: WriteProbeState,
    onRetryProbe: () -> Unit,
    onSend: (text: String, mode: MasterMode) -> Unit,
    modifier: Modifier = Modifier,
    prefillRequest: Pair<Long, String>? = null,
    onPrefillConsumed: () -> Unit = {},
    compact: Boolean = false,
    pendingOutboxCount: Int = 0
) {
    // Colors are read once here and shared by every branch and by the dialog, so all of them
    // follow the same theme.
    val spawnColors = SpawnThemeTokens.colors
    // Draft text and cursor survive recreation through TextFieldValue.Saver, and the mode is saved
    // too. The validation error, a pending restart and the mode menu use plain remember, so they
    // reset on recreation.
    val draftState = rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue()) }
    var draft by draftState
    val modeState = rememberSaveable { mutableStateOf(MasterMode.AUTO) }
    var mode by modeState
    val validationError = remember { mutableStateOf<String?>(null) }
    val pendingRestartTextState = remember { mutableStateOf<String?>(null) }
    var pendingRestartText by pendingRestartTextState
    val modeMenuOpen = remember { mutableStateOf(false) }
    val inputFocusRequester = remember { FocusRequester() }

    // Recomputed on every recomposition from the probe, so losing Writable disables sending
    // immediately without any other state change.
    val writable = writeProbe is WriteProbeState.Writable
    // 8192 is used only when the probe is not Writable. This value drives validation on send and the
    // byte counter.
    val maxBytes = (writeProbe as? WriteProbeState.Writable)?.maxTextBytes ?: MAX_MASTER_TEXT_BYTES
    // Keyed on writeProbe, so the filter reruns only when the probe changes. A null or empty
    // allowed list shows every mode. If the allowed list names no known wireValue, the filter
    // comes back empty and ifEmpty also falls back to every mode, so the list is never empty and
    // first() below cannot throw.
    val visibleModes = remember(writeProbe) {
        val allowed = (writeProbe as? WriteProbeState.Writable)?.modes
        if (allowed.isNullOrEmpty()) {
            MasterMode.entries
        } else {
            MasterMode.entries.filter { allowed.contains(it.wireValue) }.ifEmpty { MasterMode.entries }
        }
    }
    // A saved mode can fall outside a new probe's list, for example a restored RESTART when the
    // probe allows only other modes. It is then replaced by the first visible mode, and writing it
    // during composition schedules a recomposition with the corrected value.
    if (mode !in visibleModes) {
        mode = visibleModes.first()
    }

    // Keyed on the request id and writability, not the text. A new id restarts the effect, but the
    // same id with different text does not. A request that arrives while the probe is not Writable
    // is ignored until writable flips to true, which reruns the effect.
    LaunchedEffect(prefillRequest?.first, writable) {
        val request = prefillRequest ?: return@LaunchedEffect
        if (!writable) return@LaunchedEffect
        // The collapsed selection at text length puts the cursor after the prefilled text.
        draft = TextFieldValue(
            text = request.second,
            selection = TextRange(request.second.length)
        )
        // Clears any error left over from the previous draft, since it no longer describes the new
        // text.
        validationError.value = null
        // A failing focus request, such as one made before the field is attached, is swallowed so
        // the prefill is still reported as consumed.
        runCatching { inputFocusRequester.requestFocus() }
        // Reached only after the draft is applied. The non-writable early return skips it, so the
        // caller keeps the request pending.
        onPrefillConsumed()
    }


    // Compact mode removes the side padding so the composer can sit flush inside a narrower host.
    val rootPadding = if (compact) 0.dp else 22.dp

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(spawnColors.canvas)
            .padding(
                start = rootPadding,
                end = rootPadding,
                top = 6.dp,
                bottom = if (compact) 8.dp else 6.dp
            ),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The validation error below this block is composed in every probe state, so an error
        // stays visible even if the probe leaves Writable.
        when (writeProbe) {
            is WriteProbeState.Checking -> {
                // The shadow appears only in the light theme (1dp), while the dark theme stays
                // flat; the Writable card uses the same rule.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(SpawnRadius.nestedCard),
                    color = spawnColors.surface,
                    tonalElevation = 0.dp,
                    shadowElevation = if (spawnColors.isDark) 0.dp else 1.dp
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(13.dp),
                            strokeWidth = 1.6.dp,
                            color = spawnColors.accent
                        )
                        Text(
                            text = "正在探测主控写入权限…",
                            color = spawnColors.textMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            is WriteProbeState.ReadOnly -> {
                // The reason is mapped to display text once per distinct reason rather than on
                // every recomposition.
                val friendly = remember(writeProbe.reason) {
                    MasterCodec.friendlyReadOnly(writeProbe.reason)
                }
                // Keyed on the reason, so a new read-only reason starts collapsed again.
                var expanded by remember(writeProbe.reason) { mutableStateOf(false) }
                // The notice is expandable if the detail is non-blank or the raw error differs
                // from it. With both blank it is not expandable; with raw error "x" and detail ""
                // it is.
                val canExpand = friendly.rawError != friendly.detail || friendly.detail.isNotBlank()
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = canExpand) { expanded = !expanded },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    HorizontalDivider(thickness = 0.5.dp, color = spawnColors.border.copy(alpha = 0.35f))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Lock,
                            contentDescription = null,
                            tint = spawnColors.textMuted,
                            modifier = Modifier.size(12.dp)
                        )
                        // Weight 1f lets the title take the leftover width and ellipsize on one
                        // line, keeping the retry label pinned at the end.
                        Text(
                            text = friendly.title,
                            modifier = Modifier.weight(1f),
                            color = spawnColors.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The retry label has its own clickable, so a tap on it triggers
                        // onRetryProbe instead of toggling the expanded state of the enclosing
                        // row.
                        Text(
                            text = "重试",
                            color = spawnColors.textSecondary,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .clip(RoundedCornerShape(SpawnRadius.tag))
                                .clickable { onRetryProbe() }
                                .padding(horizontal = 6.dp, vertical = 4.dp)
                        )
                    }
                    if (expanded) {
                        // Shows the raw error and falls back to the detail when the raw error is
                        // blank, capped at three lines.
                        Text(
                            text = friendly.rawError.ifBlank { friendly.detail },
                            color = spawnColors.textMuted.copy(alpha = 0.78f),
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(start = 24.dp, end = 4.dp, bottom = 2.dp)
                        )
                    }
                }
            }
            is WriteProbeState.Writable -> {
                // 仅非紧凑模式显示顶部分割线。
                if (!compact) {
                    HorizontalDivider(thickness = 0.5.dp, color = spawnColors.border.copy(alpha = 0.35f))
                }

                // 输入框 + 字符计数 + 发送按钮合并到一个 surface 卡片里。
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(SpawnRadius.card),
                    color = spawnColors.surface,
                    tonalElevation = 0.dp,
                    shadowElevation = if (spawnColors.isDark) 0.dp else 1.dp
                ) {
                    // The stateless composer draws the field, mode chip and menu, queued count, byte
                    // counter and send button; draft, mode, menu and errors stay in this composer.
                    MasterComposerContent(
                        colors = spawnColors,
                        writable = writable,
                        draft = draftState,
                        maxBytes = maxBytes,
                        mode = modeState,
                        onSend = onSend,
                        compact = compact,
                        focusRequester = inputFocusRequester,
                        validationError = validationError,
                        pendingRestartText = pendingRestartTextState,
                        pendingOutboxCount = pendingOutboxCount,
                        modeMenuOpen = modeMenuOpen,
                        allowedModes = visibleModes,
                    )
                }
            }
        }

        // 校验错误提示
        validationError.value?.let { err ->
            Text(
                text = err,
                color = spawnColors.danger,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
        }

    }

    // Shown whenever submitDraft has stashed text in RESTART mode. Dismissing or cancelling only
    // clears the stash and leaves the draft, so the user can edit or resend. Confirming clears
    // both and sends the stashed text with RESTART, whatever the mode is now.
    pendingRestartText?.let { pendingText ->
        AlertDialog(
            onDismissRequest = { pendingRestartText = null },
            containerColor = spawnColors.surface,
            title = { Text("确认重启主控并发送指令？", color = spawnColors.textPrimary) },
            text = {
                Text(
                    "Restart 模式将停止当前正在运行的 session_supervisor 并重新启动，再输入该指令。",
                    color = spawnColors.textSecondary
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingRestartText = null
                        draft = TextFieldValue()
                        onSend(pendingText, MasterMode.RESTART)
                    }
                ) {
                    Text("确认重启", color = spawnColors.danger, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingRestartText = null }) {
                    Text("取消", color = spawnColors.textSecondary)
                }
            }
        )
    }
}

/**
 * Checks run in a fixed order: writability, then byte validation, then mode. A non-null result
 * from MasterCodec.validateText is treated as the error message to show, and null means the text
 * passes for the given maxBytes.
 */
internal fun submitDraft(
    writable: Boolean,
    maxBytes: Int,
    onSend: (String, MasterMode) -> Unit,
    draft: MutableState<TextFieldValue>,
    validationError: MutableState<String?>,
    mode: MutableState<MasterMode>,
    pendingRestartText: MutableState<String?>,
) {
    // Leaves every state holder untouched when the probe is not Writable, so no error is shown and
    // nothing is sent.
    if (!writable) return
    val err = MasterCodec.validateText(draft.value.text, maxBytes)
    // On failure the draft is kept so the user can shorten it. The error is stored for
    // MasterComposer to render below the card.
    if (err != null) {
        validationError.value = err
        return
    }
    val text = draft.value.text
    // RESTART does not send here. The draft stays in place until the dialog's confirm button
    // clears it and sends the stashed text.
    if (mode.value == MasterMode.RESTART) {
        // 弹二次确认
        pendingRestartText.value = text
        return
    }
    // All other modes clear the field and send the captured text immediately with the current
    // mode.
    draft.value = TextFieldValue()
    onSend(text, mode.value)
}
