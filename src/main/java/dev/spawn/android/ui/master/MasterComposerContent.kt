/*
 * Draws the master-control message composer: a text field with a placeholder, then a row holding a
 * mode chip with its dropdown, an optional outbox count, a UTF-8 byte counter and a round send
 * button. All state is hoisted, so the caller's MutableState objects (draft, mode, menu flag,
 * validation error, pending restart text) are read and written here directly. Typing clears the
 * validation error, and both the keyboard Send action and the send button hand the same arguments
 * to submitDraft. The chip opens a menu built by ModeMenuContent, which writes the chosen mode
 * back and closes the menu.
 */
package dev.spawn.android.ui.master

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.MasterMode
import dev.spawn.android.ui.components.SpawnIcons
import dev.spawn.android.ui.theme.SpawnColors
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.numericMetaStyle

/**
 * Callers own every MutableState passed in, so changes made here are visible to them. writable is
 * not used for layout and reaches only submitDraft.
 */
@Composable
internal fun MasterComposerContent(
    colors: SpawnColors,
    writable: Boolean,
    draft: MutableState<TextFieldValue>,
    maxBytes: Int,
    mode: MutableState<MasterMode>,
    onSend: (String, MasterMode) -> Unit,
    compact: Boolean,
    focusRequester: FocusRequester,
    validationError: MutableState<String?>,
    pendingRestartText: MutableState<String?>,
    pendingOutboxCount: Int,
    modeMenuOpen: MutableState<Boolean>,
    allowedModes: List<MasterMode>,
) {
    Column(
        modifier =
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The placeholder and the field share one Box, so the placeholder sits at the same spot
        // beneath the text field rather than beside it.
        Box(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
            // The placeholder shows only while the draft is fully empty; a single space already
            // hides it.
            if (draft.value.text.isEmpty()) {
                Text(
                    text = "向主控发送指令…",
                    color = colors.textMuted,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Each edit stores the new value and resets validationError to null, so an error
            // message lasts only until the next keystroke.
            BasicTextField(
                value = draft.value,
                onValueChange = { draft.value = it; validationError.value = null },
                enabled = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = colors.textPrimary),
                cursorBrush = SolidColor(colors.accent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = {
                    submitDraft(writable, maxBytes, onSend, draft, validationError, mode, pendingRestartText)
                }),
                maxLines = if (compact) 3 else 4,
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).semantics { contentDescription = "主控消息输入框" },
            )
        }
            // Children run left to right: mode chip, optional outbox count, optional byte counter,
            // a weighted spacer, then the send button.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.fillMaxWidth(),
            ) {
            // RESTART and STEER get danger and warning tints, and
            // every other mode gets the secondary text colour.
            val modeColor =
                when (mode.value) {
                    MasterMode.RESTART -> colors.danger
                    MasterMode.STEER -> colors.warning
                    else -> colors.textSecondary
                }
            val shape = RoundedCornerShape(SpawnRadius.chip)
            // The Box makes the chip the anchor for the DropdownMenu, so the menu opens at the
            // chip.
            Box {
                Surface(
                    shape = shape,
                    color = colors.surfaceRaised,
                    modifier =
                        Modifier.clip(shape).clickable { modeMenuOpen.value = true }.semantics { contentDescription = "切换主控发送模式" },
                ) { ModeChipContent(modeColor, mode) }
                // Visibility follows modeMenuOpen alone; the chip click sets it to true, and a
                // dismiss or a pick in ModeMenuContent sets it to false.
                DropdownMenu(
                    expanded = modeMenuOpen.value,
                    onDismissRequest = { modeMenuOpen.value = false },
                    containerColor = colors.surfaceRaised,
                ) {
                    ModeMenuContent(allowedModes, mode, colors, modeMenuOpen)
                }
            }
                // The outbox count appears only when it is positive; zero or negative values show
                // nothing.
                if (pendingOutboxCount > 0) {
                    Spacer(Modifier.width(8.dp))
                    Text("待发 $pendingOutboxCount", color = colors.warning, style = numericMetaStyle)
                }
                // Length is measured in UTF-8 bytes, not characters, so a character outside ASCII
                // counts as two to four bytes toward maxBytes.
                val byteCount = draft.value.text.toByteArray(Charsets.UTF_8).size
                // The limit is truncated to an Int: with maxBytes 1000 the counter appears from
                // 701 bytes, stays in the warning colour through 1000 and turns danger from 1001.
                // With maxBytes 5 the limit is 3, so it appears from 4 bytes.
                if (byteCount > (maxBytes * 0.7).toInt()) {
                    Spacer(Modifier.width(8.dp))
                    Text("$byteCount/$maxBytes", color = if (byteCount > maxBytes) colors.danger else colors.warning, style = numericMetaStyle)
                }
                // The weighted spacer takes all free width, which pushes the send button to the
                // row's end.
                Spacer(Modifier.weight(1f))
            // Only whitespace counts as blank, so a draft of spaces disables the button; this flag
            // gates the button only and not the keyboard Send action.
            val enabled = draft.value.text.isNotBlank()
            // The outer 48 dp circle is the touch area, while the inner 36 dp circle is the
            // visible button.
            Box(
                modifier =
                    Modifier.size(48.dp).clip(CircleShape).clickable(enabled = enabled) {
                        submitDraft(writable, maxBytes, onSend, draft, validationError, mode, pendingRestartText)
                    }.semantics { contentDescription = "发送至主控" },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(if (enabled) colors.primaryAction else colors.surfaceRaised),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(SpawnIcons.arrowUp, contentDescription = "发送至主控", modifier = Modifier.size(17.dp), tint = if (enabled) colors.onPrimaryAction else colors.textMuted)
                }
            }
        }
    }
}

/**
 * Shows the current mode's label and a chevron, both tinted with the colour chosen by the caller.
 * It reads mode.value, so it redraws whenever the mode changes.
 */
@Composable
private fun ModeChipContent(
    modeColor: Color,
    mode: MutableState<MasterMode>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
    ) {
        Text(
            mode.value.label,
            color = modeColor,
            style = MaterialTheme.typography.labelMedium,
        )
        Icon(
            SpawnIcons.chevronDown,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = modeColor,
        )
    }
}

/**
 * Adds one item per allowed mode, in list order. An empty list gives an empty menu. If the current
 * mode is not in the list, no item gets a check mark.
 */
@Composable
private fun ModeMenuContent(
    allowedModes: List<MasterMode>,
    mode: MutableState<MasterMode>,
    colors: SpawnColors,
    modeMenuOpen: MutableState<Boolean>,
) {
    allowedModes.forEach { candidate ->
        DropdownMenuItem(
            text = { Text(candidate.label) },
            trailingIcon = {
                if (candidate == mode.value) {
                    Icon(
                        SpawnIcons.check,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                    )
                }
            },
            onClick = {
                mode.value = candidate
                modeMenuOpen.value = false
            },
        )
    }
}
