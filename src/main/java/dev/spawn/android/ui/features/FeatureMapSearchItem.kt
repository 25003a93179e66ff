/*
 * Shows a collapsible search field inside a lazy list item. It reads and writes two MutableState
 * values owned by the caller. searchOpen animates the field in and out. search holds the query
 * text, which the text field, the placeholder and the clear icon all read, so every keystroke
 * reaches the caller for filtering. Colors come from the SpawnColors argument, while text styles
 * come from MaterialTheme.
 */
package dev.spawn.android.ui.features

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

import dev.spawn.android.ui.theme.SpawnColors

/**
 * The function keeps no state of its own, so the caller must remember both states or edits are
 * lost on recomposition.
 */
@Composable
internal fun LazyItemScope.FeatureMapSearchItem(
    searchOpen: MutableState<Boolean>,
    colors: SpawnColors,
    search: MutableState<String>,
) {
    // Hiding the field does not reset search, so a typed filter stays in effect after closing and
    // shows again on reopening.
    AnimatedVisibility(
        visible = searchOpen.value,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            shape = RoundedCornerShape(14.dp),
            color = colors.surface,
        ) {
            Row(
                modifier =
                    Modifier.padding(
                        horizontal = 12.dp,
                        vertical = 9.dp,
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    imageVector = Icons.Rounded.Search,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.textMuted,
                )
                // weight(1f) gives the text area all the row width left after the 16dp icon, the
                // 8dp gaps and the optional clear icon.
                Box(modifier = Modifier.weight(1f)) {
                    // Placeholder shown underneath the field while it is empty
                    if (search.value.isEmpty()) {
                        Text(
                            "过滤能力名称或 ID…",
                            color = colors.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Each edit goes straight into search, so the field only ever shows what the
                    // caller's state holds; singleLine keeps Enter from adding line breaks.
                    BasicTextField(
                        value = search.value,
                        onValueChange = { search.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle =
                            MaterialTheme.typography.bodySmall.copy(
                                color = colors.textPrimary,
                            ),
                        singleLine = true,
                        cursorBrush = SolidColor(colors.accent),
                    )
                }
                // The clear icon appears only when there is text, so it never acts on an empty
                // query.
                if (search.value.isNotEmpty()) {
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = "清除搜索",
                        modifier =
                            Modifier
                                .size(15.dp)
                                .clickable {
                                    // Clearing empties the text, which hides this icon and brings
                                    // back the placeholder; searchOpen is left unchanged, so the
                                    // field stays open.
                                    search.value = ""
                                },
                        tint = colors.textMuted,
                    )
                }
            }
        }
    }
}
