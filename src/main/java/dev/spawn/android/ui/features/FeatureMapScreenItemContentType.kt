package dev.spawn.android.ui.features

// Maps a lazy list index to the content type of the task row at that index.
class FeatureMapScreenItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside items throws. Equal types let Compose reuse row compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
