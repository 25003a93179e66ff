package dev.spawn.android.ui.master

import kotlin.jvm.functions.Function1

// Maps a lazy list index to the content type of the item at that index.
internal class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<MasterFeedItem>,
) : Function1<Int, Any?> {
    /**
     * Unlike the key, a null content type is allowed; index must lie within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
