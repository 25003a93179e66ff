/*
 * Serializable payload whose only field is the boolean probe flag.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MasterProbeRequest(
    val probe: Boolean,
)
