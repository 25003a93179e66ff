/*
 * Task state names that count as finished or as still in progress.
 */
package dev.spawn.android.data.model

internal val DONE_TASK_STATES = setOf("accepted", "landed", "done", "completed")
internal val ACTIVE_TASK_STATES = setOf("assigned", "delivered", "running", "working", "in_progress")
