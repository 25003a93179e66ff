package dev.spawn.android.ui.master

// Maps a lazy list index to the content type of the item at that index.
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<MasterFeedItem>,
) : (Int) -> Any? {
    /**
     * Unlike the key, a null content type is allowed; index must lie within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
