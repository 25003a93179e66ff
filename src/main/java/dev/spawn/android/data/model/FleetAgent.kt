package dev.spawn.android.data.model

/**
 * One agent (the supervisor or a sub-agent) with everything judged about it. The
 * [judgement] attachment is nullable because it may be absent.
 */
data class FleetAgent(
    val sessionId: String,
    val agentId: String,
    val role: String,
    val roleRank: Int,
    val engine: String?,
    val live: Boolean,
    val executionId: String?,
    val startedAtMs: Long?,
    val endedAtMs: Long?,
    val state: FleetState,
    val stateSinceMs: Long?,
    val attention: Boolean,
    val judgedAtMs: Long?,
    val label: String,
    val task: String?,
    val taskTitle: String?,
    val missionName: String?,
    /** What the agent is currently doing. */
    val activity: AgentActivity,
    /** Per-agent judgement, when available. */
    val judgement: AgentJudgement?,
) {
    /**
     * Either a "supervisor" role or the "session_supervisor" session id is enough. FleetBoard
     * excludes every match from subAgents but takes only the first as supervisor.
     */
    val isSupervisor: Boolean
        get() = role == "supervisor" || sessionId == "session_supervisor"
}
