package dev.spawn.android.ui.master

// Default per-item key/content type of a lazy list: always null.
internal object NullItemKey : (Any?) -> Any? {
    /**
     * A null result means no item gets an explicit key or content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
