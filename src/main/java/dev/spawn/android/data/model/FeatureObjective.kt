/*
 * One objective record whose id, title and status may each be null.
 */
package dev.spawn.android.data.model

data class FeatureObjective(
    val id: Int?,
    val title: String?,
    val status: String?
)
