/*
 * Reports one disk's label and path, with free, warn and floor byte figures and a state that may
 * each be null.
 */
package dev.spawn.android.data.model

data class DiskHealth(
    val label: String,
    val path: String,
    val freeBytes: Long?,
    val warnBytes: Long?,
    val floorBytes: Long?,
    val state: String?,
)
