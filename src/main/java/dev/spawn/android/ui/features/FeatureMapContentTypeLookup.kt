/*
 * Resolves a list index to a content type by passing items[index] to the supplied contentType
 * function.
 */
package dev.spawn.android.ui.features

import dev.spawn.android.data.model.MissionTaskRow

class FeatureMapContentTypeLookup(
    private val contentType: (MissionTaskRow) -> Any?,
    private val items: List<MissionTaskRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
