package dev.spawn.android.data.model

import kotlinx.serialization.Serializable

/**
 * A message parked for later delivery, with its delivery attempts and the
 * last error seen.
 */
@Serializable
data class OutboxEntry(
    val key: String,
    val text: String,
    val mode: String,
    val createdAtMs: Long,
    val attempts: Int = 0,
    val lastError: String? = null,
    val expiredHeld: Boolean = false,
) {
    /**
     * Decodes the stored wire string on each call, so what an unrecognised mode becomes depends on
     * MasterMode.fromWire.
     */
    fun masterMode(): MasterMode = MasterMode.fromWire(mode)

    /** Steer and restart entries expire after five minutes; other modes never do. */
    fun isExpiredAt(nowMs: Long): Boolean =
        (mode == MasterMode.STEER.wireValue || mode == MasterMode.RESTART.wireValue) &&
            nowMs - createdAtMs > INTERRUPT_EXPIRY_MS
}
