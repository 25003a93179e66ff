package dev.spawn.android.ui.features

// Default content type for list items: every item maps to null.
object FeatureMapNoContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets the same result.
     */
    override fun invoke(item: Any?): Any? = null
}
