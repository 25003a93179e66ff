package dev.spawn.android.data.model

/**
 * Result of preparing one master voice turn.
 */
sealed interface MasterVerdict {
    /** A command was accepted; [commandId] is the id the server assigned, if any. */
    data class Sent(val commandId: Long?, val woke: Boolean, val replayed: Boolean) : MasterVerdict

    /** Hard refusal: [error] is the message to report, [status] the response status. */
    data class Refused(val error: String, val status: Int) : MasterVerdict

    /** Transient failure that may be retried. */
    data class Retry(val error: String) : MasterVerdict
}
