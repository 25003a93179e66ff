package dev.spawn.android.data.model

/** Every agent plus the fleet-wide health summary. */
data class FleetBoard(
    val agents: List<FleetAgent>,
    val health: FleetHealth?,
) {
    /** The supervisor, when present. */
    val supervisor: FleetAgent?
        get() = agents.firstOrNull { it.isSupervisor }

    /** Every agent except the supervisor, in list order. */
    val subAgents: List<FleetAgent>
        get() = agents.filterNot { it.isSupervisor }
}
