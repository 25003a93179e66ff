/*
 * Keeps a persisted queue of outgoing master messages and sends them in order. Every public call
 * holds one mutex while it reads the whole list from the current persistence and writes the whole
 * list back, so two calls never interleave their read and write. enqueue appends, remove deletes
 * by key, and flush passes entries to the caller's sender and sorts them by verdict into sent,
 * refused and retained. switchPersistence swaps the backend under the same lock, so later calls
 * use only the new one.
 */
package dev.spawn.android.data.storage

import dev.spawn.android.data.model.MAX_MASTER_KEY_BYTES
import dev.spawn.android.data.model.MasterMode
import dev.spawn.android.data.model.MasterVerdict
import dev.spawn.android.data.model.OutboxEntry
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 家主会话发件箱：所有读写都在同一把互斥锁下进行。flush 逐条有序发送，
 * 非强制条目出现可重试失败后，本轮其余条目原样保序留在队列中；
 * 超时未送达的条目只暂挂、不删除，由用户确认后重发或丢弃。
 */
class MasterOutboxStore(
    private var persistence: OutboxPersistence,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    // Not reentrant: code that already holds this lock must not call another method of this store.
    private val mutex = Mutex()

    /** 切换到新的持久化后端，并返回其中已有的条目。 */
    suspend fun switchPersistence(nextPersistence: OutboxPersistence): List<OutboxEntry> =
        mutex.withLock {
            // Nothing is copied from the old backend, and entries still stored there are not read
            // again.
            persistence = nextPersistence
            nextPersistence.readAll()
        }

    suspend fun pending(): List<OutboxEntry> = mutex.withLock { persistence.readAll() }

    suspend fun enqueue(text: String, mode: MasterMode, key: String = newKey()): OutboxEntry =
        mutex.withLock {
            val entry = OutboxEntry(
                key = trimUtf8Bytes(key, MAX_MASTER_KEY_BYTES),
                text = text,
                mode = mode.wireValue,
                createdAtMs = nowMs(),
                attempts = 0,
                lastError = null,
                expiredHeld = false,
            )
            // Appending to the end keeps entries in creation order, which flush relies on for
            // ordered sending.
            persistence.writeAll(persistence.readAll() + entry)
            entry
        }

    /** 删除 [key] 对应的条目并返回它；没有该条目时返回 null。 */
    suspend fun remove(key: String): OutboxEntry? = mutex.withLock {
        val entries = persistence.readAll()
        // Every entry with this key is dropped, but only the first match is returned.
        val remaining = entries.filter { it.key != key }
        persistence.writeAll(remaining)
        entries.firstOrNull { it.key == key }
    }

    /**
     * 逐条有序发送，超时条目只暂挂不丢弃；一旦非强制条目出现可重试失败，
     * 后续条目原样保序重新入队。`forceKey` 单独放行某一条（即使它已暂挂
     * 或本轮已被阻塞），供用户在 UI 上确认后重发。
     */
    suspend fun flush(
        sender: suspend (OutboxEntry) -> MasterVerdict,
        forceKey: String? = null,
    ): OutboxFlushOutcome = mutex.withLock {
        val entries = persistence.readAll()
        // An empty queue returns the default outcome without calling the sender or writing
        // anything.
        if (entries.isEmpty()) return OutboxFlushOutcome()

        val sent = mutableListOf<Pair<OutboxEntry, MasterVerdict.Sent>>()
        val refused = mutableListOf<Pair<OutboxEntry, MasterVerdict.Refused>>()
        val retained = mutableListOf<OutboxEntry>()
        // Once set, later non-forced entries are kept unchanged and are not sent.
        var blocked = false

        for (entry in entries) {
            val isForced = forceKey != null && entry.key == forceKey
            if (!blocked || isForced) {
                // A held entry stays held on later flushes, even if it is not yet past its expiry
                // check. Only forceKey lets it be sent again.
                if (!isForced && (entry.expiredHeld || entry.isExpiredAt(nowMs()))) {
                    // 只标记暂挂、不删除：由用户在 UI 上确认后决定重发或丢弃。
                    retained.add(
                        entry.copy(
                            lastError = "超过 5 分钟未送达，为防止误打断当前轮次已暂挂，请确认后重发或丢弃",
                            expiredHeld = true,
                        ),
                    )
                    continue
                }
                val verdict = try {
                    sender(entry)
                } catch (error: Throwable) {
                    // Entries already sent or refused in this flush leave the queue even when a
                    // later send throws or is cancelled; this entry and the ones after it stay.
                    withContext(NonCancellable) { persistence.writeAll(retained + entries.drop(entries.indexOf(entry))) }
                    throw error
                }
                when (verdict) {
                    is MasterVerdict.Sent -> sent.add(entry to verdict)
                    is MasterVerdict.Refused -> refused.add(entry to verdict)
                    is MasterVerdict.Retry -> {
                        // Only Retry counts an attempt. Sent and refused entries leave the queue.
                        retained.add(entry.copy(attempts = entry.attempts + 1, lastError = verdict.error))
                        // 强制重发失败不阻塞其余条目，只有非强制路径的失败才暂停本轮。
                        if (!isForced) blocked = true
                    }
                }
            } else {
                // Blocked entries keep their attempts and lastError as they were.
                retained.add(entry)
            }
        }

        // retained is in the original order, so the next flush sends entries in the same order.
        persistence.writeAll(retained)
        OutboxFlushOutcome(sent = sent, refused = refused, pending = retained)
    }

    companion object {
        /**
         * The key is ASCII, so cutting by characters here is the same as cutting by bytes.
         */
        fun newKey(): String = ("android-" + UUID.randomUUID()).take(MAX_MASTER_KEY_BYTES)

        /** 按 UTF-8 字节上限截断：字符串上限按字节计，不按字符。 */
        fun trimUtf8Bytes(input: String, maxBytes: Int): String {
            val bytes = input.toByteArray(Charsets.UTF_8)
            // The string is returned unchanged when it already fits within maxBytes.
            if (bytes.size <= maxBytes) return input
            var cut = 0
            val builder = StringBuilder()
            for (ch in input) {
                // A surrogate pair takes four bytes together, counted on its first half, so a
                // pair is never split.
                val chBytes = when {
                    // For "a😀" with maxBytes 4, the string is 5 bytes. The 'a' counts 1 and the
                    // high surrogate counts 4, which would make 5, so only "a" is kept.
                    ch.isHighSurrogate() -> 4
                    ch.isLowSurrogate() -> 0
                    else -> ch.toString().toByteArray(Charsets.UTF_8).size
                }
                if (cut + chBytes > maxBytes) break
                builder.append(ch)
                cut += chBytes
            }
            return builder.toString()
        }
    }
}
