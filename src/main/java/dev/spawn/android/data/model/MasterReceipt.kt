package dev.spawn.android.data.model

/** One attempted instruction and its outcome. */
data class MasterReceipt(
    val key: String,
    val text: String,
    val mode: MasterMode,
    val state: ReceiptState,
    val detail: String,
    val timestampMs: Long,
) {
    /**
     * Every receipt ends in one of these states (sent, refused, or discarded by the user); there
     * is no pending state.
     */
    enum class ReceiptState { SENT, REFUSED, DISCARDED }
}
