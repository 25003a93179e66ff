package dev.spawn.android.ui.features

import androidx.compose.runtime.Composable
import dev.spawn.android.ui.theme.SpawnSheetDragHandle

/**
 * Shares one drag-handle lambda instance instead of allocating it on each use.
 */
object `ComposableSingletons$FeatureInspectorSheetKt` {
  internal val `lambda-1`: @Composable () -> Unit = {
    SpawnSheetDragHandle()
  }
}
