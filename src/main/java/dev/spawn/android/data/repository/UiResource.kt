/*
 * Pairs optional data with a loading flag, error message and update time.
 */
package dev.spawn.android.data.repository

data class UiResource<T>(
    val data: T? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val updatedAtMs: Long? = null,
)
