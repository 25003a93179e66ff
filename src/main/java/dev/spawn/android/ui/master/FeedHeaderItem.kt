/*
 * Renders the feed header row as a lazy list item, showing the current filter from shared state
 * and writing each selection back.
 */
package dev.spawn.android.ui.master

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FeedHeaderItem(
    private val feedFilter: MutableState<MasterFeedFilter>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Because the selection goes straight into the MutableState, Compose recomposes whatever
        // reads it.
        MasterFeedHeaderRow(
            current = feedFilter.value,
            onSelect = { feedFilter.value = it }
        )
    }
}
