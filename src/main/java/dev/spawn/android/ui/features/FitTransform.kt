package dev.spawn.android.ui.features

import androidx.compose.ui.geometry.Offset

/** 画布适配视口时的缩放比例与偏移。 */
internal data class FitTransform(val scale: Float, val offset: Offset)
