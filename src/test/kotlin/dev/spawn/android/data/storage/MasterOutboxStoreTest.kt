/*
 * Tests MasterOutboxStore over FileOutboxPersistence in a temporary file. Queued master messages
 * must survive a reload of the file, and flush stops at the first entry it cannot send. Every
 * reload builds a new store on the same file, so the asserts check what was written to disk and
 * not only the in-memory list. flush takes a sender that returns a MasterVerdict per entry, and
 * the tests make that sender succeed, ask for a retry, throw or cancel.
 */
package dev.spawn.android.data.storage

import dev.spawn.android.data.model.MasterMode
import dev.spawn.android.data.model.MasterVerdict
import java.io.File
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class MasterOutboxStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun entriesSurviveAReloadAndARetryHoldsTheRestInOrder() = runBlocking {
        val file = File(tmp.root, "master_outbox.json")
        val store = MasterOutboxStore(FileOutboxPersistence(file))
        // enqueue returns the new entry, whose key the sender below matches on.
        val sent = store.enqueue("one", MasterMode.AUTO)
        store.enqueue("two", MasterMode.QUEUE)
        store.enqueue("three", MasterMode.AUTO)
        // "one" is sent; "two" gets Retry and flush stops there, so "three" is never tried and
        // keeps a null lastError.
        val outcome = store.flush({ entry ->
            if (entry.key == sent.key) MasterVerdict.Sent(1, woke = false, replayed = false) else MasterVerdict.Retry("offline")
        })
        assertEquals(listOf("one"), outcome.sent.map { it.first.text })
        // A second store on the same file sees the retry error saved against "two".
        val reloaded = MasterOutboxStore(FileOutboxPersistence(file))
        val pending = reloaded.pending()
        assertEquals(listOf("two" to "offline", "three" to null), pending.map { it.text to it.lastError })
        // remove returns the entry it took out, and the next reload shows the removal was written.
        assertEquals(pending[1], reloaded.remove(pending[1].key))
        assertEquals(listOf("two"), MasterOutboxStore(FileOutboxPersistence(file)).pending().map { it.text })
    }

    @Test
    fun aSenderThatThrowsOrIsCancelledKeepsOnlyWhatWasNotSent() = runBlocking {
        val file = File(tmp.root, "master_outbox.json")
        val store = MasterOutboxStore(FileOutboxPersistence(file))
        listOf("one", "two", "three").forEach { store.enqueue(it, MasterMode.AUTO) }
        val sent = MasterVerdict.Sent(1, woke = false, replayed = false)
        // The sender throws on "two" after "one" was sent; runCatching absorbs the error, and only
        // the sent entry is gone.
        runCatching { store.flush({ entry -> if (entry.text == "one") sent else error("socket closed") }) }
        assertEquals(listOf("two", "three"), store.pending().map { it.text })
        // The sender sends "two" and then cancels its own coroutine on "three"; the file then
        // holds only "three", so the send of "two" was saved before the cancellation.
        launch {
            store.flush({ entry -> if (entry.text == "two") sent else { currentCoroutineContext().cancel(); awaitCancellation() } })
        }.join()
        assertEquals(listOf("three"), MasterOutboxStore(FileOutboxPersistence(file)).pending().map { it.text })
    }
}
