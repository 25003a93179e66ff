package dev.spawn.android.data.model

/**
 * One server-sent event: the event name, its data payload, and the optional
 * id and retry fields.
 */
data class SseFrame(val event: String, val data: String, val id: String?, val retryMs: Long?)
