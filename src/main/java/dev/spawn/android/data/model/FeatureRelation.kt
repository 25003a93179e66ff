/*
 * Relation of a given kind to a target string, with an optional label.
 */
package dev.spawn.android.data.model

data class FeatureRelation(
    val kind: String,
    val target: String,
    val label: String?
)
