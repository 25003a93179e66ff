package dev.spawn.android.data.repository

import dev.spawn.android.data.model.SessionCommand
import dev.spawn.android.data.model.SessionDetail
import dev.spawn.android.data.model.SessionPane

/**
 * Inspection state of a single sub-agent session: its detail, commands and pane.
 */
data class SubAgentInspectState(
    val sessionId: String,
    val loading: Boolean = true,
    val detail: SessionDetail? = null,
    val commands: List<SessionCommand> = emptyList(),
    val pane: SessionPane? = null,
    val error: String? = null,
)
