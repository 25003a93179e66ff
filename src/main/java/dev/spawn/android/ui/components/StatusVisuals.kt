/*
 * Compose pieces for compact status displays: a rounded tile that frames caller content between a
 * label/timestamp header and a detail line, a progress ring, a strip of colored blocks, a labeled
 * thin gauge bar, and a four-bar severity graphic. Colors come from SpawnThemeTokens.colors or
 * from the caller's Color arguments. The Canvas-based pieces turn dp into pixels inside the draw
 * scope, so their sizes follow screen density. PrioritySignalGraphic reuses MiniRingGauge for its
 * all-clear state. Nothing here holds state, so each output depends only on its parameters and the
 * theme.
 */
package dev.spawn.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.numericMetaStyle

@Composable
fun BentoTile(
    label: String,
    modifier: Modifier = Modifier,
    updatedAt: String? = null,
    trailingColor: Color? = null,
    detail: String? = null,
    detailTone: Color? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    val shape = RoundedCornerShape(16.dp)
    // The border is drawn more faintly on dark themes (alpha 0.55) than on light ones (0.72).
    val tileBorder = BorderStroke(0.5.dp, colors.border.copy(alpha = if (colors.isDark) 0.55f else 0.72f))
    // clip(shape) comes before clickable so the press ripple stays inside the rounded corners;
    // with a null onClick no clickable modifier is added at all.
    Surface(
        modifier = modifier
            .heightIn(min = 84.dp)
            .clip(shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = shape,
        color = colors.surface,
        border = tileBorder,
    ) {
        // With fillMaxSize and SpaceBetween, any spare height in a tall tile is spread between the
        // children, so the header stays at the top and the last child sits at the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = label,
                    color = colors.textMuted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    lineHeight = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // A null or blank timestamp drops the trailing text entirely, and the weighted
                // label then takes the whole row.
                if (!updatedAt.isNullOrBlank()) {
                    Text(
                        text = updatedAt,
                        color = trailingColor ?: colors.textMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        lineHeight = 14.sp,
                    )
                }
            }

            Spacer(Modifier.height(6.dp))
            content()

            // The detail line and its spacer appear together, and only for non-blank text, so an
            // empty detail adds no height.
            if (!detail.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = detail,
                    color = detailTone ?: colors.textMuted,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                    lineHeight = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
fun MiniRingGauge(
    progress: Float,
    color: Color,
    trackColor: Color,
    size: Dp = 28.dp,
    stroke: Dp = 3.dp,
    dotColor: Color? = null,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(size)) {
        val strokePx = stroke.toPx()
        // The stroke is centered on the arc path, so the arc box is inset by half the stroke on
        // every side to keep it inside the canvas; with 28dp size and 3dp stroke the box is 25dp
        // square at offset 1.5dp.
        val inset = strokePx / 2f
        val arcSize = Size(this.size.width - strokePx, this.size.height - strokePx)
        val arcTopLeft = Offset(inset, inset)

        // The full 360° track is drawn first so the progress arc paints over it.
        drawArc(
            color = trackColor,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(width = strokePx, cap = StrokeCap.Round),
        )

        drawArc(
            color = color,
            startAngle = -90f,
            sweepAngle = progress.coerceIn(0.05f, 1f) * 360f,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(width = strokePx, cap = StrokeCap.Round),
        )

        // The optional dot is a fixed 2.2dp radius at the canvas center, whatever the ring size.
        if (dotColor != null) {
            drawCircle(
                color = dotColor,
                radius = 2.2.dp.toPx(),
                center = Offset(x = this.size.width / 2f, y = this.size.height / 2f),
            )
        }
    }
}

@Composable
fun StatusBlockStrip(
    colors: List<Color>,
    emptyColor: Color,
    segments: Int = 10,
    alignEnd: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier
            .height(18.dp),
    ) {
        // With no entries a single 5dp-high pill spans the full width, centered vertically,
        // instead of blocks.
        if (colors.isEmpty()) {
            val h = 5.dp.toPx()
            drawRoundRect(
                color = emptyColor,
                topLeft = Offset(0f, (size.height - h) / 2f),
                size = Size(size.width, h),
                cornerRadius = CornerRadius(h / 2f, h / 2f),
            )
            return@Canvas
        }

        // Few entries: separate blocks of bounded width; many entries: one evenly divided bar.
        val count = colors.size
        // Up to segments entries become separate blocks whose width is clamped between 3dp and
        // 6.5dp; at density 1 with width 60 and 4 colors, total gap is 10.5, (60-10.5)/4 = 12.4
        // clamps to 6.5, rendered width is 36.5, and alignEnd starts at 23.5.
        if (count <= segments) {
            val gap = 3.5.dp.toPx()
            val maxW = 6.5.dp.toPx()
            val minW = 3.dp.toPx()
            val totalGap = gap * maxOf(0, count - 1)
            val barW = ((size.width - totalGap) / count).coerceIn(minW, maxW)
            val renderedWidth = barW * count + totalGap
            val startX = if (alignEnd) (size.width - renderedWidth).coerceAtLeast(0f) else 0f
            // Corners are capped at half the block width so a narrow block never gets a radius
            // larger than itself.
            val corner = minOf(barW / 2f, 3.dp.toPx())
            colors.forEachIndexed { i, color ->
                val x = startX + i * (barW + gap)
                // When the 3dp minimum forces the blocks wider than the canvas, any block ending
                // more than half a pixel past the right edge is skipped, and since x only grows
                // every later block is skipped too.
                if (x + barW > size.width + 0.5f) return@forEachIndexed
                drawRoundRect(
                    color = color,
                    topLeft = Offset(x, 0f),
                    size = Size(barW, size.height),
                    cornerRadius = CornerRadius(corner, corner),
                )
            }
            return@Canvas
        }

        // Past segments entries each one gets an equal slice of the width as a 6dp bar centered
        // vertically; alignEnd has no effect here because the slices span the full width.
        val barH = 6.dp.toPx()
        val barY = (size.height - barH) / 2f
        val step = size.width / count.toFloat()
        val gap = 1.5.dp.toPx()
        colors.forEachIndexed { i, color ->
            val x = i * step
            // Every slice but the last gives up a 1.5dp gap, with a 1dp floor on the width; at
            // density 1 with width 200 and 20 colors the step is 10 and each bar is 8.5 wide.
            val rawW = step - if (i < colors.lastIndex) gap else 0f
            val barW = rawW.coerceAtLeast(1.dp.toPx())
            drawRoundRect(
                color = color,
                topLeft = Offset(x, barY),
                size = Size(barW, barH),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
            )
        }
    }
}

@Composable
fun SlimGaugeRow(
    label: String,
    valueText: String,
    fraction: Float,
    barColor: Color,
    valueColor: Color? = null,
    modifier: Modifier = Modifier,
) {
    val colors = SpawnThemeTokens.colors

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = label,
                color = colors.textMuted,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = valueText,
                color = valueColor ?: colors.textPrimary,
                style = numericMetaStyle.copy(
                    fontSize = 11.5.sp,
                    lineHeight = 14.sp,
                    fontWeight = FontWeight.Medium,
                ),
                maxLines = 1,
            )
        }

        // A 999dp radius makes both ends fully round, and the clip also trims the inner fill to
        // the track's shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(colors.surfaceRaised),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction.coerceIn(0.03f, 1f))
                    .fillMaxHeight()
                    .background(barColor),
            )
        }
    }
}

@Composable
fun PrioritySignalGraphic(
    dangerCount: Int,
    warningCount: Int,
    idleCount: Int,
    allClear: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = SpawnThemeTokens.colors

    // When allClear is set or all three counts are zero, the graphic becomes a full green ring
    // with a center dot instead of bars.
    if (allClear || (dangerCount == 0 && warningCount == 0 && idleCount == 0)) {
        MiniRingGauge(
            progress = 1f,
            color = colors.success,
            trackColor = colors.successTint,
            size = 26.dp,
            stroke = 2.8.dp,
            dotColor = colors.success,
            modifier = modifier,
        )
        return
    }

    // Four slots are filled in severity order: danger first, then warnings in what is left, then
    // idle, then surfaceRaised padding; negative counts count as zero. For danger 1, warning 5,
    // idle 2 the slots are danger, warning, warning, warning.
    val accents = buildList {
        repeat(minOf(4, dangerCount.coerceAtLeast(0))) { add(colors.danger) }
        repeat(minOf(4 - size, warningCount.coerceAtLeast(0))) { add(colors.warning) }
        repeat(minOf(4 - size, idleCount.coerceAtLeast(0))) { add(colors.borderStrong) }
        while (size < 4) add(colors.surfaceRaised)
    }

    Canvas(modifier = modifier.size(width = 28.dp, height = 20.dp)) {
        val barW = 4.dp.toPx()
        val gap = 3.5.dp.toPx()
        // Heights rise left to right and each bar is anchored to the bottom edge; four 4dp bars
        // plus three 3.5dp gaps take 26.5dp of the 28dp width.
        val heights = floatArrayOf(0.42f, 0.62f, 0.80f, 1.0f)
        val corner = 2.dp.toPx()
        accents.forEachIndexed { index, color ->
            val h = size.height * heights[index]
            drawRoundRect(
                color = color,
                topLeft = Offset(index * (barW + gap), size.height - h),
                size = Size(barW, h),
                cornerRadius = CornerRadius(corner, corner),
            )
        }
    }
}
