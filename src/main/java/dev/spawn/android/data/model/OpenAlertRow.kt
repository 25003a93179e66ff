package dev.spawn.android.data.model

/** One still-open alert. */
data class OpenAlertRow(
    val key: String,
    val kind: String,
    val subject: String,
    val text: String,
    val firedAtMs: Long?,
)
