package dev.spawn.android.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.spawn.android.data.model.SessionCommand
import dev.spawn.android.ui.theme.SpawnColors
import dev.spawn.android.ui.theme.SpawnRadius

/** Lazy list item that shows one session command on a raised, rounded full-width surface. */
class SubAgentReadOnlySheetItem(
  private val items: List<SessionCommand>,
  private val colors: SpawnColors,
) {
  /**
   * The operator lets an instance be called directly; item(scope, 2) renders the third command.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The lazy list must be sized from this same list, since an index outside items throws
    // IndexOutOfBoundsException.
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
