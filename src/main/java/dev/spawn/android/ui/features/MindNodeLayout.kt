package dev.spawn.android.ui.features

import androidx.compose.ui.geometry.Rect
import dev.spawn.android.data.model.Feature
import dev.spawn.android.data.model.FeatureState

/** A node positioned on a mind-map canvas. */
internal data class MindNodeLayout(
    val id: String,
    val title: String,
    val feature: Feature?,
    val state: FeatureState?,
    val blocked: Boolean,
    val liveUnverified: Boolean,
    val rect: Rect,
    /** Id of the parent node, if any. */
    val parentId: String?,
)
