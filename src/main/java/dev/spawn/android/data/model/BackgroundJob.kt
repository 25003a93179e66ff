/*
 * Plain record of a job's id and kind, with nullable start time and age.
 */
package dev.spawn.android.data.model

data class BackgroundJob(
    val id: String,
    val kind: String,
    val startedAtMs: Long?,
    val ageMs: Long?
)
