package dev.spawn.android.ui.master

/**
 * Key provider for a LazyColumn `items` block: maps an index to the key of the item at that index.
 */
internal fun masterScreenItemKey(key: (MasterFeedItem) -> Any, items: List<MasterFeedItem>): (index: Int) -> Any {
    // The index must be within items; LazyColumn requires every key to be unique.
    return { idx -> key(items[idx]) }
}
