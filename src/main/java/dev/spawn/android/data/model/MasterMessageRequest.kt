/*
 * Serializable payload holding an instruction's text, its mode string and its key.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MasterMessageRequest(
    val text: String,
    val mode: String,
    val key: String,
)
