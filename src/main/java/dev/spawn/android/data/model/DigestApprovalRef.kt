/*
 * Holds one approval entry for a digest, whose sessionId may be null.
 */
package dev.spawn.android.data.model

data class DigestApprovalRef(
    val id: String,
    val kind: String,
    val sessionId: String?,
    val label: String,
)
