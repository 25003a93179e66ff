/*
 * Wraps the mission overview card so that opening it sends the master a prefilled question about
 * this mission, including its halt reason when one exists.
 */
package dev.spawn.android.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.spawn.android.data.model.FeatureDeploy

/**
 * Overview card for the current mission; its action prefills a progress-report request for the master.
 */
@Composable
internal fun LazyItemScope.MissionOverviewItem(
    currentUnified: UnifiedMission,
    liveDeploy: FeatureDeploy?,
    onPrefillMaster: (String) -> Unit,
) {
    // Keyed on both inputs, so recompositions reuse the same lambda until the mission or callback
    // changes.
    val onPrefillMission = remember(currentUnified, onPrefillMaster) {
        {
            // Null effectiveHalted adds nothing; otherwise the value is wrapped in full-width
            // parentheses.
            val reason = currentUnified.effectiveHalted?.let { "（$it）" } ?: ""
            onPrefillMaster("关于 Mission #${currentUnified.id}$reason，请汇报当前进展与下一步计划：")
        }
    }
    MissionOverviewOnlyCard(
        mission = currentUnified,
        deploy = liveDeploy,
        onOpen = onPrefillMission,
    )
}
