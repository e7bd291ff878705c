/*
 * Tests PersistentRequestQueue against the real SQLite file it opens in the app's database
 * directory. They cover the send order, which is priority first and then older creation time. They
 * also cover the row cap when a request is added to a full table, recovery when a delete fails,
 * and moving requests kept as a JSON list in internal storage into the database when the queue is
 * created. Some tests write the table directly by column name to reach states that would be slow
 * to build through addSuspend.
 */
package analytics.queue

import android.database.sqlite.SQLiteDatabase
import app.storage.StorageProvider
import app.storage.StorageType
import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import http.CachePriority
import http.HttpMethod
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.resetSingletons

@RunWith(RobolectricTestRunner::class)
class PersistentRequestQueueTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetSingletons()

    /**
     * The body records the path, so rows can be told apart after a round trip through the
     * database.
     */
    private fun request(path: String, priority: CachePriority, createdAt: Long) =
        FasterRequest(HttpMethod.POST, path, body = mapOf("n" to path), priority = priority, createdAt = Date(createdAt))

    @Test
    fun sendsByPriorityThenAge() = runBlocking {
        val queue = PersistentRequestQueue.getOrCreate(context)
        queue.addSuspend(request("low-old", CachePriority.LOW, 1_000))
        queue.addSuspend(request("high-new", CachePriority.HIGH, 3_000))
        queue.addSuspend(request("high-old", CachePriority.HIGH, 2_000))

        // Draining with peek and remove until peek returns null yields the paths in send order.
        val order = generateSequence { runBlocking { queue.peek()?.also { queue.remove(it) } } }.map { it.request.path }.toList()

        // HIGH goes before LOW regardless of age, and of the two HIGH rows the one created at
        // 2_000 goes before the one at 3_000.
        assertEquals(listOf("high-old", "high-new", "low-old"), order)
        assertNull(queue.peek())
    }

    @Test
    fun dropsTheLastToSendPastTheCap() = runBlocking {
        val queue = PersistentRequestQueue.getOrCreate(context)
        // Opens the queue's own file to bulk-insert rows in one transaction, which is much faster
        // than 16_385 separate adds.
        val db = SQLiteDatabase.openDatabase(context.getDatabasePath("FasterRequestQueue.db").path, null, SQLiteDatabase.OPEN_READWRITE)
        db.beginTransaction()
        // 16_384 rows named "normal" at level 500, plus a last row at level 0 with the newest
        // created_at (10_000 + 16_384 = 26_384).
        repeat(16_385) {
            db.execSQL(
                "INSERT INTO request_queue (http_method, path, priority, priority_level, created_at) VALUES (?, ?, ?, ?, ?)",
                arrayOf("POST", if (it == 16_384) "lowest-newest" else "normal", "NORMAL", if (it == 16_384) 0 else 500, 10_000L + it),
            )
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        db.close()

        // The table is full before this add and holds 16_385 rows after it, so one row was
        // dropped. Since "new" is the only non-"normal" path left, the dropped row is the level-0
        // newest one.
        queue.addSuspend(request("new", CachePriority.HIGH, 50_000))

        assertEquals(16_385, queue.size())
        val paths = context.openOrCreateDatabase("FasterRequestQueue.db", 0, null)
            .rawQuery("SELECT path FROM request_queue WHERE path != 'normal'", null)
            .use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        assertEquals(listOf("new"), paths)
    }

    @Test
    fun aFailedWriteStartsAFreshDatabase() = runBlocking {
        val queue = PersistentRequestQueue.getOrCreate(context)
        queue.addSuspend(request("sent", CachePriority.HIGH, 1_000))
        context.openOrCreateDatabase("FasterRequestQueue.db", 0, null).use {
            // The trigger makes every DELETE on request_queue abort, so remove reports false.
            it.execSQL("CREATE TRIGGER refuse BEFORE DELETE ON request_queue BEGIN SELECT RAISE(ABORT, 'refused'); END")
        }
        assertFalse(queue.remove(queue.peek()!!))

        // Had "sent" survived, it would be at the head, because it is HIGH and older. Since "kept"
        // is at the head, the failed write left a fresh database.
        queue.addSuspend(request("kept", CachePriority.HIGH, 2_000))
        assertEquals("kept", queue.peek()!!.request.path)
    }

    @Test
    fun migratesRequestsKeptInInternalStorage() = runBlocking {
        val internal = StorageProvider.getInstance(context).getStorage(StorageType.INTERNAL)
        // Stores one request as a JSON array under the key the queue migrates from.
        internal.write(
            "faster_persistent_queue",
            """[{"method":"PUT","path":"v3/device/1","body":{"a":1.0},"priority":"ESSENTIAL","createdAt":"2026-01-02T03:04:05.000Z"}]""",
        )

        val queue = PersistentRequestQueue.getOrCreate(context)

        val row = queue.peek()!!
        assertEquals("v3/device/1", row.request.path)
        assertEquals(HttpMethod.PUT, row.request.method)
        assertEquals(CachePriority.ESSENTIAL, row.request.priority)
        // Once migrated, the stored list is replaced by an empty JSON array, so the request cannot
        // be moved again.
        assertEquals("[]", internal["faster_persistent_queue"])
    }
}
