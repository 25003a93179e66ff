/*
 * Gathers one digest's counts, missions, approvals, notes, text and warnings, built from the other
 * digest model types.
 */
package dev.spawn.android.data.model

/**
 * nodeLoads is the only field with a default, an empty map, so callers may omit it.
 */
data class DigestSnapshot(
    val generatedAtMs: Long?,
    val sessionsCount: Int,
    val liveCount: Int,
    val stateCounts: List<Pair<String, Int>>,
    val nodeLoads: Map<String, Double> = emptyMap(),
    val missions: List<DigestMissionRef>,
    val approvals: List<DigestApprovalRef>,
    val forOwner: List<DigestNote>,
    val digestText: String,
    val warnings: List<String>,
)
