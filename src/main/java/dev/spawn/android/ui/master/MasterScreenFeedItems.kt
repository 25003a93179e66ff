package dev.spawn.android.ui.master

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Item content for a LazyColumn `items` block: one feed row per entry.
 */
internal fun masterScreenFeedItems(items: List<MasterFeedItem>): @Composable LazyItemScope.(index: Int) -> Unit =
    { idx -> FeedEntryRow(item = items[idx]) }
