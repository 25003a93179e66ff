/*
 * Turns taps on the panned and zoomed mind map into feature selections by hit-testing node
 * rectangles in unscaled content coordinates.
 */
package dev.spawn.android.ui.features

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.spawn.android.data.model.Feature

/**
 * 命中测试点击：把屏幕坐标还原到内容坐标，从后往前找最上层命中的节点。
 */
internal suspend fun PointerInputScope.detectMindMapTaps(
    layout: MindMapLayout,
    onSelectFeature: (Feature) -> Unit,
    offset: MutableState<Offset>,
    scale: MutableFloatState,
) {
    detectTapGestures { tap ->
        val origin = offset.value
        val sc = scale.floatValue
        // Inverts screen = content * scale + offset. For example, tap x 250 with offset x 50 and
        // scale 2 gives content x 100.
        val contentPoint = Offset((tap.x - origin.x) / sc, (tap.y - origin.y) / sc)
        // Where rectangles overlap, the node later in the list wins, and a tap that hits no node
        // selects nothing.
        val hit = layout.nodes.lastOrNull { it.rect.contains(contentPoint) }
        hit?.feature?.let(onSelectFeature)
    }
}
