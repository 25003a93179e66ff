/*
 * Describes one mission in a digest; halted and lastGateReason may be null.
 */
package dev.spawn.android.data.model

data class DigestMissionRef(
    val id: Long,
    val title: String,
    val state: String,
    val halted: String?,
    val openTasks: Int,
    val lastGateReason: String?,
)
