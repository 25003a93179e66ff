package dev.spawn.android.data.storage

import dev.spawn.android.data.model.OutboxEntry
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * File-backed persistence. Writes go through `*.tmp` + rename so a crash
 * mid-write does not leave a half-written outbox file.
 */
class FileOutboxPersistence(private val file: File) : OutboxPersistence {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    override suspend fun readAll(): List<OutboxEntry> = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext emptyList()
        try {
            json.decodeFromString(ListSerializer(OutboxEntry.serializer()), file.readText())
        } catch (_: Exception) {
            // An unreadable or corrupt file yields an empty outbox rather than a crash.
            emptyList()
        }
    }

    override suspend fun writeAll(entries: List<OutboxEntry>) = withContext(Dispatchers.IO) {
        file.parentFile?.mkdirs()
        val payload = json.encodeToString(ListSerializer(OutboxEntry.serializer()), entries)
        // The tmp file sits beside the target, so the rename stays within one directory.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(payload)
        // renameTo can fail, for example where the target already exists on some filesystems. The
        // fallback write is not atomic, so a crash there can still leave a partial file.
        if (!tmp.renameTo(file)) {
            // Fallback: overwrite in place, then drop the tmp.
            file.writeText(payload)
            tmp.delete()
        }
        // Makes the block return Unit, as the interface requires.
        Unit
    }
}
