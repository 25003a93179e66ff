package dev.spawn.android.ui.features

/** 导图布局：节点与内容尺寸（px，未缩放）。 */
internal data class MindMapLayout(
    val nodes: List<MindNodeLayout>,
    val widthPx: Float,
    val heightPx: Float,
)
