/*
 * Source identified by kind and ref, with optional url and title plus native and linked flags.
 */
package dev.spawn.android.data.model

data class FeatureSource(
    val kind: String,
    val ref: String,
    val url: String?,
    val title: String?,
    val native: Boolean,
    val linked: Boolean
)
