package dev.spawn.android.ui.features

// Maps a lazy list index to the key of the mission at that index.
class MissionPortfolioStripItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws. Keys must be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
