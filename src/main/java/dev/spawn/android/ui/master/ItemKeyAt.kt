package dev.spawn.android.ui.master

import kotlin.jvm.functions.Function1

// Maps a lazy list index to the key of the item at that index.
internal class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<MasterFeedItem>,
) : Function1<Int, Any> {
    /**
     * index must lie within items, or the lookup throws; the key must be non-null.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
