/*
 * Resolves a list index to an item key by applying key to items[index].
 */
package dev.spawn.android.ui.features

import dev.spawn.android.data.model.MissionTaskRow

class FeatureMapItemKeyLookup(
    private val key: (MissionTaskRow) -> Any,
    private val items: List<MissionTaskRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
