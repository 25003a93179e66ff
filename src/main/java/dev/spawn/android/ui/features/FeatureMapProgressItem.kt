/*
 * Wraps a composable progress card as lazy-list item content that simply invokes it.
 */
package dev.spawn.android.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class FeatureMapProgressItem(
    private val progressCard: @Composable () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        progressCard()
    }
}
