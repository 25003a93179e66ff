/*
 * Holds a user-facing title and detail together with the raw error.
 */
package dev.spawn.android.data.model

data class FriendlyReadOnlyMessage(
    val title: String,
    val detail: String,
    val rawError: String,
)
