/*
 * Live connection snapshot; the defaults describe an idle status with no retry time, error or
 * event id.
 */
package dev.spawn.android.data.model

data class LiveStatus(
    val state: LiveState = LiveState.IDLE,
    val retryAtMs: Long? = null,
    val error: String? = null,
    val lastEventId: Long? = null,
)
