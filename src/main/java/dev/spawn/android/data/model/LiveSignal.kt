/*
 * Sealed set of live-stream signals: a numbered, named event with optional JSON data, a ready
 * marker, a resync notice, or a status change.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.json.JsonElement

sealed interface LiveSignal {
    data class Event(val id: Long, val name: String, val data: JsonElement?) : LiveSignal
    data class Ready(val latestEventId: Long?, val replayed: Long) : LiveSignal
    data class Resync(val reason: String, val latestEventId: Long?) : LiveSignal
    data class Status(val status: LiveStatus) : LiveSignal
}
