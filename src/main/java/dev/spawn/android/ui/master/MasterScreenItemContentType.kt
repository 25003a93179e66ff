package dev.spawn.android.ui.master

/**
 * Content-type provider for a LazyColumn `items` block: maps an index to the content type of the item at that index.
 */
internal fun masterScreenItemContentType(contentType: (MasterFeedItem) -> Any?, items: List<MasterFeedItem>): (index: Int) -> Any? {
    // The index must be within items; a null result means no content type.
    return { idx -> contentType(items[idx]) }
}
