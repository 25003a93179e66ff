package dev.spawn.android.ui.features

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.Feature
import dev.spawn.android.data.model.FeatureMission
import dev.spawn.android.data.model.FeatureTreeNode
import dev.spawn.android.ui.components.featureStateColors
import dev.spawn.android.ui.theme.SpawnThemeTokens

// Node box and gaps of the mind map before scaling.
internal val MindNodeWidth = 150.dp
internal val MindNodeHeight = 40.dp
internal val MindColumnGap = 36.dp
internal val MindRowGap = 10.dp

/**
 * The mission's feature tree as a left-to-right mind map: pinch to zoom, drag to pan, tap a node to
 * select its feature. It starts fitted to the viewport.
 */
@Composable
internal fun FeatureMindMapCanvas(
    mission: FeatureMission,
    tree: List<FeatureTreeNode>,
    selectedId: String?,
    onSelect: (Feature) -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    val density = LocalDensity.current
    val layout = remember(mission.id, mission.text, tree, density) {
        with(density) {
            layoutMindMap(mission, tree, MindNodeWidth.toPx(), MindNodeHeight.toPx(), MindColumnGap.toPx(), MindRowGap.toPx())
        }
    }
    val textMeasurer = rememberTextMeasurer()
    val titleStyle = MaterialTheme.typography.labelMedium
    val titles = remember(layout, titleStyle, colors) {
        val maxWidth = with(density) { (MindNodeWidth - 26.dp).roundToPx() }
        layout.nodes.map {
            textMeasurer.measure(
                it.title,
                titleStyle.copy(color = colors.textPrimary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                constraints = Constraints(maxWidth = maxWidth),
            )
        }
    }
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // A new layout or viewport size starts again from the fitted view.
    val fit = remember(layout, viewport) {
        fitMindMap(layout, viewport.width.toFloat(), viewport.height.toFloat(), with(density) { 16.dp.toPx() })
    }
    val offset = remember(fit) { mutableStateOf(fit.offset) }
    val scale = remember(fit) { mutableFloatStateOf(fit.scale) }
    val currentOnSelect by rememberUpdatedState(onSelect)

    Box(Modifier.fillMaxSize()) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { viewport = it }
                .pointerInput(layout) {
                    detectTransformGestures { centroid, pan, zoom, _ ->
                        val next = (scale.floatValue * zoom).coerceIn(0.2f, 3f)
                        // Zooms about the gesture centroid, so the point under the fingers stays put.
                        offset.value = centroid - (centroid - offset.value) * (next / scale.floatValue) + pan
                        scale.floatValue = next
                    }
                }
                .pointerInput(layout) { detectMindMapTaps(layout, { currentOnSelect(it) }, offset, scale) },
            contentDescription = "能力导图",
        ) {
            val byId = layout.nodes.associateBy { it.id }
            withTransform({
                translate(offset.value.x, offset.value.y)
                scale(scale.floatValue, scale.floatValue, pivot = Offset.Zero)
            }) {
                // Edges first, so the node boxes cover their ends.
                layout.nodes.forEach { node ->
                    val parent = node.parentId?.let(byId::get) ?: return@forEach
                    val start = Offset(parent.rect.right, parent.rect.center.y)
                    val end = Offset(node.rect.left, node.rect.center.y)
                    val midX = (start.x + end.x) / 2
                    val path = Path().apply {
                        moveTo(start.x, start.y)
                        cubicTo(midX, start.y, midX, end.y, end.x, end.y)
                    }
                    drawPath(path, colors.borderStrong, style = Stroke(1.dp.toPx()))
                }
                layout.nodes.forEachIndexed { i, node ->
                    val corner = CornerRadius(10.dp.toPx())
                    // The mission root has no state and takes the raised surface.
                    val dot = node.state?.let { featureStateColors(it, colors).first } ?: colors.textPrimary
                    drawRoundRect(
                        color = if (node.feature == null) colors.surfaceRaised else colors.surface,
                        topLeft = node.rect.topLeft,
                        size = node.rect.size,
                        cornerRadius = corner,
                    )
                    val selected = node.feature != null && node.id == selectedId
                    drawRoundRect(
                        color = when {
                            selected -> colors.accent
                            node.blocked -> colors.danger
                            else -> colors.border
                        },
                        topLeft = node.rect.topLeft,
                        size = node.rect.size,
                        cornerRadius = corner,
                        style = Stroke((if (selected) 2.dp else 1.dp).toPx()),
                    )
                    drawCircle(dot, radius = 3.dp.toPx(), center = Offset(node.rect.left + 10.dp.toPx(), node.rect.center.y))
                    // Live but not yet verified: a warning dot in the top-right corner.
                    if (node.liveUnverified) {
                        drawCircle(
                            colors.warning,
                            radius = 3.dp.toPx(),
                            center = Offset(node.rect.right - 6.dp.toPx(), node.rect.top + 6.dp.toPx()),
                        )
                    }
                    val title = titles[i]
                    drawText(title, topLeft = Offset(node.rect.left + 18.dp.toPx(), node.rect.center.y - title.size.height / 2f))
                }
            }
        }
        MindMapLegend(
            presentStates = layout.nodes.mapNotNull { it.state }.toSet(),
            colors = colors,
            anyBlocked = layout.nodes.any { it.blocked },
        )
    }
}

/**
 * Places the mission at the left and each tree level in a column to its right. Each leaf takes a row
 * of its own in tree order, and a parent sits centred on its children.
 */
internal fun layoutMindMap(
    mission: FeatureMission,
    tree: List<FeatureTreeNode>,
    nodeWidth: Float,
    nodeHeight: Float,
    columnGap: Float,
    rowGap: Float,
): MindMapLayout {
    val nodes = mutableListOf<MindNodeLayout>()
    var rows = 0
    // Returns the vertical centre the node was placed at.
    fun place(title: String, id: String, feature: Feature?, children: List<FeatureTreeNode>, column: Int, parentId: String?): Float {
        val centres = children.map { place(it.title, it.id, it.feature, it.children, column + 1, id) }
        val centreY = if (centres.isEmpty()) {
            val y = rows * (nodeHeight + rowGap) + nodeHeight / 2
            rows++
            y
        } else {
            (centres.first() + centres.last()) / 2
        }
        val left = column * (nodeWidth + columnGap)
        nodes += MindNodeLayout(
            id = id,
            title = title,
            feature = feature,
            state = feature?.state,
            blocked = feature?.blocked != null,
            liveUnverified = feature?.isLiveUnverified == true,
            rect = Rect(left, centreY - nodeHeight / 2, left + nodeWidth, centreY + nodeHeight / 2),
            parentId = parentId,
        )
        return centreY
    }
    place(mission.text.trim().ifBlank { "Mission #${mission.id}" }, "mission-${mission.id}", null, tree, 0, null)
    return MindMapLayout(
        nodes = nodes,
        widthPx = nodes.maxOf { it.rect.right },
        heightPx = rows * (nodeHeight + rowGap) - rowGap,
    )
}

/** Scales the map down (never up) to fit inside the padded viewport, and centres it. */
internal fun fitMindMap(layout: MindMapLayout, width: Float, height: Float, padding: Float): FitTransform {
    if (width <= 0f || height <= 0f) return FitTransform(1f, Offset.Zero)
    val scale = minOf((width - 2 * padding) / layout.widthPx, (height - 2 * padding) / layout.heightPx, 1f)
        .coerceAtLeast(0.2f)
    return FitTransform(scale, Offset((width - layout.widthPx * scale) / 2, (height - layout.heightPx * scale) / 2))
}
