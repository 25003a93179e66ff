/*
 * Holds one snapshot of every rolling telemetry series, with fleet-wide series as lists and
 * per-node series keyed by node name; every field defaults to empty.
 */
package dev.spawn.android.data.repository

data class TelemetryHistory(
    val memoryPct: List<TelemetryPoint> = emptyList(),
    val memoryUsedGib: List<TelemetryPoint> = emptyList(),
    val clusterCpuLoad: List<TelemetryPoint> = emptyList(),
    val clusterCpuPct: List<TelemetryPoint> = emptyList(),
    val gpuUtilPct: List<TelemetryPoint> = emptyList(),
    val activeAgents: List<TelemetryPoint> = emptyList(),
    val nodeLoads: Map<String, List<TelemetryPoint>> = emptyMap(),
    val nodeBattery: Map<String, List<TelemetryPoint>> = emptyMap(),
)
