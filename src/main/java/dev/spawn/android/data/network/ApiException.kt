package dev.spawn.android.data.network

import java.io.IOException

/** API failure with an optional status code and a message. */
data class ApiException(
    val status: Int?,
    override val message: String,
) : IOException(message)
