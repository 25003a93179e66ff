/*
 * Holds one merged server entry: optional discovered server, optional saved profile, and flags for
 * current, token needed and reachability.
 */
package dev.spawn.android.ui.components

import dev.spawn.android.data.discovery.DiscoveredServer
import dev.spawn.android.data.model.ServerProfile

internal data class UnifiedServerRow(
  val key: String,
  val name: String,
  val baseUrl: String,
  val discovered: DiscoveredServer?,
  val saved: ServerProfile?,
  val isCurrent: Boolean,
  val needsToken: Boolean,
  val reachable: Boolean,
)
