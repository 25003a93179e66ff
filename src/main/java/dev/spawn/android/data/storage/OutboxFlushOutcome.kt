package dev.spawn.android.data.storage

import dev.spawn.android.data.model.MasterVerdict
import dev.spawn.android.data.model.OutboxEntry

/**
 * Result of one outbox flush pass. [sent] / [refused] pair the processed entry
 * with the master's verdict; [pending] holds the entries still queued.
 */
data class OutboxFlushOutcome(
    val sent: List<Pair<OutboxEntry, MasterVerdict.Sent>> = emptyList(),
    val refused: List<Pair<OutboxEntry, MasterVerdict.Refused>> = emptyList(),
    val pending: List<OutboxEntry> = emptyList(),
)
