/*
 * Wraps the master session in a full-width Surface with the theme's card corner radius and surface
 * color, returned as a LazyColumn item body.
 */
package dev.spawn.android.ui.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import dev.spawn.android.data.model.SessionDetail
import dev.spawn.android.data.repository.UiResource
import dev.spawn.android.ui.theme.SpawnColors
import dev.spawn.android.ui.theme.SpawnRadius

/**
 * LazyColumn item that shows the master session inside a full-width card.
 */
internal fun MasterScreenSurfaceItem(
    colors: SpawnColors,
    masterSession: UiResource<SessionDetail>,
): @Composable LazyItemScope.() -> Unit = {
    Surface(
        modifier = Modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(SpawnRadius.card),
        color = colors.surface,
    ) {
        // The whole UiResource goes through without being unwrapped, so MasterScreenSurfaceContent
        // decides how missing data or an error is shown.
        MasterScreenSurfaceContent(masterSession, colors)
    }
}
