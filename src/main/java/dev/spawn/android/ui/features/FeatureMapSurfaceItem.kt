package dev.spawn.android.ui.features

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.FeatureMap
import dev.spawn.android.data.repository.UiResource
import dev.spawn.android.ui.theme.SpawnColors
import dev.spawn.android.ui.theme.SpawnRadius

/**
 * Card shown in place of the feature map: the load error in the danger color,
 * or a muted "no data" message when there is no error.
 */
@Composable
internal fun LazyItemScope.FeatureMapSurfaceItem(
    colors: SpawnColors,
    featuresRes: UiResource<FeatureMap>,
) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(SpawnRadius.card), color = colors.surface) {
        // A non-null error always wins, and the same null check picks the color, so an error shows
        // in danger and the fallback in muted. An empty error string is still non-null, so it
        // gives a blank danger-colored card.
        Text(
            text = featuresRes.error ?: "暂无开放任务线与 Feature Map 数据",
            modifier = Modifier.padding(16.dp),
            color = if (featuresRes.error != null) colors.danger else colors.textMuted,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
