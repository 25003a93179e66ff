package dev.spawn.android.ui.features

import dev.spawn.android.data.model.FeatureTreeNode

/** 扁平化后的功能树项，包含是否有子项与展开状态。 */
internal data class FlattenedTreeItem(
    val node: FeatureTreeNode,
    val hasChildren: Boolean,
    val expanded: Boolean,
)
