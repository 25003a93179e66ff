/*
 * Pairs the pending item list with a nullable generatedAtMs timestamp.
 */
package dev.spawn.android.data.model

data class AttentionSnapshot(
    val generatedAtMs: Long?,
    val pending: List<AttentionItem>
)
