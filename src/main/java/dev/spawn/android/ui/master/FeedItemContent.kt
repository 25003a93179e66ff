/*
 * Renders the feed entry at a lazy list index, which must be within the captured items list.
 */
package dev.spawn.android.ui.master

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FeedItemContent(
    private val items: List<MasterFeedItem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        FeedEntryRow(item = items[index])
    }
}
