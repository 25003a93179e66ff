package dev.spawn.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.spawn.android.ui.components.SpawnIcons
import dev.spawn.android.ui.theme.SpawnThemeTokens

@Composable
private fun FloatingBottomDock(
    selectedTab: SpawnTab,
    masterBadge: Int,
    overviewBadge: Int,
    highlighted: Boolean,
    onSelect: (SpawnTab) -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    // Background comes before navigationBarsPadding so the canvas colour also fills the area
    // behind the system navigation bar. Reversing the order would leave that inset uncoloured.
    val navInsetModifier = Modifier
        .fillMaxWidth()
        .background(colors.canvas)
        .navigationBarsPadding()
    // This padding is applied after the inset, so the 2dp and 6dp gaps sit above the navigation
    // bar.
    Box(
        modifier = navInsetModifier
            .padding(top = 2.dp, bottom = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .height(48.dp)
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The highlighted flag only reaches the overview pill. The master pill is never
            // highlighted.
            DockTabPill(
                tab = SpawnTab.MASTER,
                icon = SpawnIcons.command,
                selected = selectedTab == SpawnTab.MASTER,
                badge = masterBadge,
                highlighted = false,
                onClick = { onSelect(SpawnTab.MASTER) },
            )
            DockTabPill(
                tab = SpawnTab.OVERVIEW,
                icon = SpawnIcons.featureGraph,
                selected = selectedTab == SpawnTab.OVERVIEW,
                badge = overviewBadge,
                highlighted = highlighted,
                onClick = { onSelect(SpawnTab.OVERVIEW) },
            )
        }
    }
}
