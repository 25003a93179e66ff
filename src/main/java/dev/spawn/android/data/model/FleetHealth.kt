package dev.spawn.android.data.model

/** Fleet-wide efficiency and resource figures. */
data class FleetHealth(
    val generatedAtMs: Long?,
    val agentsTotal: Int,
    val live: Int,
    val byState: Map<FleetState, Int>,
    val agentHours24h: Double?,
    val humanPerAgentHour: Double?,
    val interventions24h: Int?,
    val memory: MemoryHealth?,
    val disk: List<DiskHealth>,
)
