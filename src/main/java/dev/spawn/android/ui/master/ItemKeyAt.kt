package dev.spawn.android.ui.master

// Maps a lazy list index to the key of the item at that index.
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<MasterFeedItem>,
) : (Int) -> Any {
    /**
     * index must lie within items, or the lookup throws; the key must be non-null.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
