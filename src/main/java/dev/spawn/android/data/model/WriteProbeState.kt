package dev.spawn.android.data.model

/** Result of the write probe. */
sealed interface WriteProbeState {
    /** Writes are available, with the given limits and modes. */
    data class Writable(
        val sessionId: String = "session_supervisor",
        val maxTextBytes: Int = MAX_MASTER_TEXT_BYTES,
        val maxKeyBytes: Int = MAX_MASTER_KEY_BYTES,
        val modes: List<String> = MasterMode.entries.map { it.wireValue },
    ) : WriteProbeState

    /** Writes are unavailable for the given reason. */
    data class ReadOnly(val reason: String) : WriteProbeState

    /** Probe still in progress. */
    data object Checking : WriteProbeState
}
