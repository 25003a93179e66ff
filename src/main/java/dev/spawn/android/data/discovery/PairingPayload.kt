package dev.spawn.android.data.discovery

/**
 * Normalized pairing bundle from QR JSON or form entry.
 */
data class PairingPayload(
    val baseUrl: String,
    val token: String = "",
    val name: String = "",
)
