/*
 * Pairs a note's text with an atMs value that may be null.
 */
package dev.spawn.android.data.model

data class DigestNote(
    val text: String,
    val atMs: Long?,
)
