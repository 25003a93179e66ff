/*
 * Draws telemetry series on Compose canvases in two forms: a full area chart with a two-line grid,
 * value labels and tap or drag selection, and a compact sparkline. Both spread the points evenly
 * across the width by index and map each value into a vertical band. They pass the resulting
 * offsets to buildMonotonePath and fill beneath that path with a vertical gradient. niceAxisMax
 * supplies the area chart's upper bound. The area chart keeps the selected index in remembered
 * state: gestures write it and report the matching point through onSelectPoint, and the draw pass
 * reads it to place the marker.
 */
package dev.spawn.android.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.spawn.android.data.repository.TelemetryPoint
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.monoTextStyle
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/** Rounds a data maximum up to a readable axis limit; percentage axes are capped at 100. */
internal fun niceAxisMax(rawMax: Double, isPercent: Boolean = false): Double {
    // Infinite, NaN and negative maxima become 0, so both branches below return early instead of
    // handing log10 a non-positive value.
    val m = if (rawMax.isInfinite() || rawMax.isNaN() || rawMax < 0.0) 0.0 else rawMax
    if (isPercent) {
        if (m <= 0.0) return 100.0
        // Percent axes aim 20% above the data, but at least 1. For example, m=37 gives target
        // 44.4, pow 10 and step 5, so the limit is 50. m=90 gives target 108, pow 100 and step 2,
        // so 200 is capped to 100.
        val target = max(1.0, m * 1.2)
        val pow = 10.0.pow(floor(log10(target)))
        val steps = doubleArrayOf(1.0, 2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0)
        // Because pow is the power of ten at or below target, the 10.0 step covers any target up
        // to the next power of ten.
        val mult = steps.firstOrNull { it * pow >= target } ?: 10.0
        return (mult * pow).coerceAtMost(100.0)
    }
    // A zero maximum gives a fixed limit of 10.
    if (m == 0.0) return 10.0
    // Non-percent axes round half the maximum up to a step and then double it. For example, m=730
    // gives half 365, pow 100 and first step 4 (400 ≥ 365), so the limit is 800.
    val half = m / 2.0
    val pow = 10.0.pow(floor(log10(half)))
    val steps = doubleArrayOf(1.0, 1.5, 2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0)
    val mult = steps.firstOrNull { it * pow >= half } ?: 10.0
    return (mult * pow) * 2.0
}

/**
 * Shows a placeholder while points is empty, and otherwise a chart scaled from 0 to yMax.
 * onSelectPoint receives the point under a tap or drag, or null when a tap deselects or a drag
 * ends or is cancelled.
 */
@Composable
fun TelemetryAreaChart(
    points: List<TelemetryPoint>,
    color: Color,
    isPercent: Boolean = false,
    thresholdPct: Double = 0.0,
    formatValue: (Double) -> String,
    height: Dp = 112.dp,
    onSelectPoint: (TelemetryPoint?) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colors = SpawnThemeTokens.colors
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // The keys reset the selection when the point count or the last timestamp changes, so a held
    // index always fits the current list's size.
    var activeIndex by remember(points.size, points.lastOrNull()?.timestampMs) {
        mutableStateOf<Int?>(null)
    }

    // Returning here also keeps maxOf below from running on an empty list, where it would throw.
    if (points.isEmpty()) {
        Box(
            modifier
                .fillMaxWidth()
                .height(height),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "等待采样数据…",
                color = colors.textMuted,
                style = monoTextStyle,
            )
        }
        return
    }

    val dataMax = points.maxOf { it.value }
    // For example, percent data peaking at 37 with thresholdPct 80 gives autoMax 50 and yMax 80.
    // The 0.001 floor keeps every later division by yMax away from zero.
    val yMax = remember(dataMax, isPercent, thresholdPct) {
        val autoMax = niceAxisMax(dataMax, isPercent)
        // The axis never ends below thresholdPct.
        max(autoMax, thresholdPct).coerceAtLeast(0.001)
    }
    // The tnum feature gives digits equal widths, so labels of different values stay aligned.
    val labelStyle = remember(colors.textMuted) {
        TextStyle(
            color = colors.textMuted,
            fontSize = 10.5.sp,
            fontFeatureSettings = "tnum",
            lineHeight = 14.sp,
        )
    }

    Box(
        modifier
            .fillMaxWidth()
            .height(height),
    ) {
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(points) {
                    // With a single point there is no stride to map a touch onto, so no tap
                    // handler is installed. Keying on points restarts the handler with the new
                    // list.
                    if (points.size < 2) return@pointerInput
                    detectTapGestures { offset ->
                        val stride = points.size - 1
                        // These insets must match the canvas's textWidth and endPad so that a
                        // touch maps to the index drawn under it. For example, width 340px at
                        // density 1 gives denom 292. With 5 points (stride 4), a tap at x=150
                        // gives 0.514×4 ≈ 2.05, so index 2, which is drawn at x=146.
                        val txt = with(density) { 40.dp.toPx() }
                        val endPad = with(density) { 8.dp.toPx() }
                        val denom = (size.width - txt - endPad).coerceAtLeast(1f)
                        val fractX = (offset.x / denom).coerceIn(0f, 1f)
                        val idx = (fractX * stride).roundToInt().coerceIn(0, points.lastIndex)
                        // Tapping the already selected index clears the selection, and the
                        // callback then receives null.
                        activeIndex = if (activeIndex == idx) null else idx
                        onSelectPoint(activeIndex?.let { points[it] })
                    }
                }
                .pointerInput(points) {
                    if (points.size < 2) return@pointerInput
                    // A drag selects the point under its start and re-selects as it moves. The
                    // callback fires only when the index changes, and the selection clears when
                    // the drag ends or is cancelled.
                    detectHorizontalDragGestures(
                        onDragStart = { offset ->
                            val stride = points.size - 1
                            val txt = with(density) { 40.dp.toPx() }
                            val endPad = with(density) { 8.dp.toPx() }
                            val denom = (size.width - txt - endPad).coerceAtLeast(1f)
                            val fractX = (offset.x / denom).coerceIn(0f, 1f)
                            activeIndex = (fractX * stride).roundToInt().coerceIn(0, points.lastIndex)
                            onSelectPoint(points[activeIndex!!])
                        },
                        onDragEnd = {
                            activeIndex = null
                            onSelectPoint(null)
                        },
                        onDragCancel = {
                            activeIndex = null
                            onSelectPoint(null)
                        },
                        onHorizontalDrag = { change, _ ->
                            val stride = points.size - 1
                            val txt = with(density) { 40.dp.toPx() }
                            val endPad = with(density) { 8.dp.toPx() }
                            val denom = (size.width - txt - endPad).coerceAtLeast(1f)
                            val fractX = (change.position.x / denom).coerceIn(0f, 1f)
                            val idx = (fractX * stride).roundToInt().coerceIn(0, points.lastIndex)
                            if (activeIndex != idx) {
                                activeIndex = idx
                                onSelectPoint(points[idx])
                            }
                        },
                    )
                },
        ) {
            // The right 40dp holds the value labels. Grid lines span w0, while data spans cw,
            // which stops 8dp shorter so the last point's marker stays clear of the labels. The
            // top and bottom pads leave room for the labels' half-heights.
            val textWidth = with(density) { 40.dp.toPx() }
            val endPad = with(density) { 8.dp.toPx() }
            val strokeW = with(density) { 1.8.dp.toPx() }
            val gridW = with(density) { 0.8.dp.toPx() }
            val topPad = with(density) { 12.dp.toPx() }
            val bottomPad = with(density) { 14.dp.toPx() }
            val w0 = (size.width - textWidth).coerceAtLeast(1f)
            val cw = (w0 - endPad).coerceAtLeast(1f)
            val ch = (size.height - topPad - bottomPad).coerceAtLeast(1f)

            val gridLineColor = colors.border.copy(alpha = if (colors.isDark) 0.35f else 0.55f)
            val borderStrong = colors.borderStrong.copy(alpha = if (colors.isDark) 0.55f else 0.7f)
            val dash = PathEffect.dashPathEffect(floatArrayOf(5f, 5f), 0f)

            // Grid: top and bottom. The bottom line is solid and uses the stronger border color.
            val gridFracs = listOf(0f, 1f)
            // frac 0 is the top line, labelled yMax, and frac 1 is the baseline, labelled 0.
            for (frac in gridFracs) {
                val y = topPad + ch * frac
                val isBaseline = frac == 1f
                drawLine(
                    color = if (isBaseline) borderStrong else gridLineColor,
                    start = Offset(0f, y),
                    end = Offset(w0, y),
                    strokeWidth = gridW,
                    pathEffect = if (isBaseline) null else dash,
                )
                val label = formatValue(yMax * (1.0 - frac))
                val lay = textMeasurer.measure(label, labelStyle, maxLines = 1)
                // Centres the label on its line, then clamps it inside the canvas. With topPad
                // 12px and a 14px-tall label, ty becomes 5.
                val ty = (y - lay.size.height / 2f)
                    .coerceIn(0f, size.height - lay.size.height)
                drawText(
                    lay,
                    topLeft = Offset(w0 + with(density) { 6.dp.toPx() }, ty),
                )
            }

            // A single point is drawn as a dashed level line with a dot at the right end. The
            // return skips the curve and the selection marker.
            if (points.size == 1) {
                val ify = (1.0 - (points[0].value / yMax).coerceIn(0.0, 1.0)).toFloat()
                val by = (topPad + ify * ch).coerceIn(topPad, topPad + ch)
                drawLine(
                    color = color.copy(alpha = 0.45f),
                    start = Offset(0f, by),
                    end = Offset(cw, by),
                    strokeWidth = strokeW,
                    pathEffect = dash,
                )
                drawCircle(color.copy(alpha = 0.2f), radius = with(density) { 5.dp.toPx() }, center = Offset(cw, by))
                drawCircle(color, radius = with(density) { 2.5.dp.toPx() }, center = Offset(cw, by))
                return@Canvas
            }

            val bottom = topPad + ch
            // For example, with 3 points and cw 292, x is 0, 146 and 292. A value of 45 with yMax
            // 50, ch 86 and topPad 12 gives v 0.9 and y 20.6. Values above yMax clamp to the top
            // line.
            val coords: List<Offset> = points.mapIndexed { i, p ->
                val fx = i.toFloat() / (points.size - 1) * cw
                val v = (p.value / yMax).coerceIn(0.0, 1.0).toFloat()
                val fy = (1f - v) * ch + topPad
                Offset(fx, fy.coerceIn(topPad, bottom))
            }
            val path = buildMonotonePath(coords, topPad, bottom)
            // The fill reuses the curve and closes it down to the baseline under the last and
            // first points, so the gradient covers only the area beneath the line.
            val fill = Path()
            fill.addPath(path)
            fill.lineTo(coords.last().x, bottom)
            fill.lineTo(coords.first().x, bottom)
            fill.close()

            val topAlpha = if (colors.isDark) 0.12f else 0.08f
            drawPath(
                path = fill,
                brush = Brush.verticalGradient(
                    colors = listOf(
                        color.copy(alpha = topAlpha),
                        color.copy(alpha = topAlpha * 0.15f),
                        Color.Transparent,
                    ),
                    startY = topPad,
                    endY = bottom,
                ),
            )
            drawPath(
                path = path,
                color = color,
                style = Stroke(
                    width = strokeW,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )

            // Hover / selection: the marker sits on the selected point, or on the latest one.
            val hoverIdx = activeIndex ?: (coords.lastIndex)
            // Without a selection, the marker sits on the newest point with a smaller halo and no
            // vertical rule.
            val hi = coords[hoverIdx]
            val showVertical = activeIndex != null
            if (showVertical) {
                drawLine(
                    color = colors.textMuted.copy(alpha = 0.5f),
                    start = Offset(hi.x, topPad),
                    end = Offset(hi.x, bottom),
                    strokeWidth = gridW,
                )
            }
            drawCircle(
                color.copy(alpha = 0.2f),
                radius = with(density) { (if (showVertical) 7 else 5).dp.toPx() },
                center = hi,
            )
            // A surface-coloured disc between the halo and the dot leaves a ring that separates
            // the dot from the line beneath it.
            drawCircle(colors.surface, radius = with(density) { 3.5.dp.toPx() }, center = hi)
            drawCircle(
                color = color,
                radius = with(density) { 2.5.dp.toPx() },
                center = hi,
            )
        }
    }
}

/**
 * Draws a small curve scaled to the data's own range, with no axes, labels or touch handling. The
 * last point gets a dot.
 */
@Composable
fun MiniSparkline(
    points: List<TelemetryPoint>,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    Canvas(modifier) {
        // An empty list draws nothing.
        if (points.isEmpty()) return@Canvas
        val pad = with(density) { 2.dp.toPx() }
        val plotH = (size.height - 2f * pad).coerceAtLeast(1f)
        val strokeW = with(density) { 1.6.dp.toPx() }
        // A single point has no range to scale, so it is drawn as a mid-height line with a dot
        // inset by the stroke width from the right edge.
        if (points.size == 1) {
            val y = pad + plotH * 0.5f
            drawLine(
                color = color.copy(alpha = 0.45f),
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = strokeW,
            )
            drawCircle(color, radius = with(density) { 2.4.dp.toPx() }, center = Offset(size.width - strokeW, y))
            return@Canvas
        }
        val lo0 = points.minOf { it.value }
        val hi0 = points.maxOf { it.value }
        val raw = hi0 - lo0
        // The span is at least a quarter of the maximum and at least 0.25, so a nearly flat series
        // is not stretched to full height. For example, values 10 to 11 give span 2.75, lo 9.725
        // and hi 13.025, so 11 sits about 39% up.
        val span = max(raw, max(hi0 * 0.25, 0.25))
        val pad2 = 0.1 * span
        // The lower bound never drops below zero, and hi keeps 20% of the span above lo.
        val lo = max(lo0 - pad2, 0.0)
        val hi = lo + span * 1.2

        val bottom = pad + plotH
        val coords: List<Offset> = points.mapIndexed { i, p ->
            val x = i.toFloat() / (points.size - 1) * size.width
            // Values are mapped into [lo, hi] and clamped to 0..1, so no point leaves the padded
            // plot area.
            val v = ((p.value - lo) / (hi - lo)).coerceIn(0.0, 1.0).toFloat()
            val y0 = (1f - v) * plotH + pad
            Offset(x, y0)
        }
        val path = buildMonotonePath(coords, pad, bottom)
        val fill = Path().apply {
            addPath(path)
            lineTo(coords.last().x, bottom)
            lineTo(coords.first().x, bottom)
            close()
        }
        drawPath(
            fill,
            brush = Brush.verticalGradient(
                colors = listOf(
                    color.copy(alpha = 0.22f),
                    Color.Transparent,
                ),
                startY = pad,
                endY = bottom,
            ),
        )
        drawPath(
            path = path,
            color = color,
            style = Stroke(
                width = strokeW,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
        drawCircle(
            color = color,
            radius = with(density) { 2.2.dp.toPx() },
            center = coords.last(),
        )
    }
}

/**
 * Monotone-X smoothing (no control overshoot).
 */
private fun buildMonotonePath(coords: List<Offset>, minY: Float, maxY: Float): Path {
    // Each segment's two control points share the midpoint x, the first at p0.y and the second at
    // p1.y. The curve's y therefore stays between its endpoints, and its x never runs backward
    // when the points are in x order. Clamping to minY..maxY keeps every point inside the band. An
    // empty list yields an empty path, and one point yields only a moveTo.
    val path = Path()
    if (coords.isEmpty()) return path
    path.moveTo(coords[0].x, coords[0].y.coerceIn(minY, maxY))
    for (i in 0 until coords.lastIndex) {
        val p0 = coords[i]
        val p1 = coords[i + 1]
        val mx = (p0.x + p1.x) / 2f
        path.cubicTo(
            mx,
            p0.y.coerceIn(minY, maxY),
            mx,
            p1.y.coerceIn(minY, maxY),
            p1.x,
            p1.y.coerceIn(minY, maxY),
        )
    }
    return path
}
