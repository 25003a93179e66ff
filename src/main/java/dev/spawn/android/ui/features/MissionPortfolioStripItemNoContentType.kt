package dev.spawn.android.ui.features

// Default content type of the portfolio strip items: every item maps to null.
object MissionPortfolioStripItemNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every strip item into one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
