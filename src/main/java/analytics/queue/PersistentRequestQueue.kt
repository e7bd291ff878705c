/*
 * Keeps outgoing requests in a database-backed queue with a size cap and one-at-a-time access.
 * Building an instance first moves requests saved as a JSON list in internal storage into the
 * database, writing back only those whose insert failed. addSuspend, peek, remove and size each
 * switch to the queue's coroutine context and hold the mutex, so their database calls never
 * interleave. add only launches addSuspend and returns at once, and getOrCreate hands out one
 * shared instance.
 */
package analytics.queue

import analytics.core.AnalyticsTracker
import android.content.Context
import app.sdk.ScopeManager
import app.logging.FasterLogger
import app.storage.StorageProvider
import app.storage.StorageType
import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PersistentRequestQueue(
  private val storage: StorageProvider,
  moshi: Moshi,
  private val requestQueueDbService: RequestQueue,
  private val scope: CoroutineScope = ScopeManager.init().scope,
  private val coroutineContext: CoroutineContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher(),
  private val lockOwner: Any? = null
) {

  /**
   * Serializes the count, delete and enqueue steps in addSuspend so the size cap holds when adds run
   * concurrently.
   */
  private val mutex = Mutex()

  /**
   * Reads and writes the stored JSON list of requests; only the migration uses it.
   */
  private val requestListJsonAdapter: JsonAdapter<List<FasterRequest>> = moshi.adapter<List<FasterRequest>>(Types.newParameterizedType(List::class.java, FasterRequest::class.java))

  /**
   * Migration runs on the constructing thread, before the instance can be handed out.
   */
  init {
    migrateStoredRequests()
    FasterLogger.logDebug("Service loaded: Persistent Queue")
  }

  companion object {

    private var instance: PersistentRequestQueue? = null

    @Synchronized
    fun getOrCreate(
      context: Context,
      storage: StorageProvider = StorageProvider.getInstance(context),
      moshi: Moshi = AnalyticsTracker.moshi,
      requestQueueDbService: RequestQueue = RequestQueue.getOrCreate(context, moshi)
    ): PersistentRequestQueue {

      return instance ?: PersistentRequestQueue(
        storage,
        moshi,
        requestQueueDbService
      )
        .also { instance = it }
    }
  }


  /**
   * Fire-and-forget: the row id, or -1, returned by addSuspend is dropped.
   */
  fun add(request: FasterRequest) {
    scope.launch {
      addSuspend(request)
    }
  }

  suspend fun addSuspend(request: FasterRequest): Long =
    withContext(coroutineContext) {
      mutex.withLock(lockOwner) {
        // drop the oldest request once the database holds more than 16384 rows
        if (requestQueueDbService.count() > 16384) {
          // Only one row goes per add: at 16385 rows the first is deleted and the insert brings it
          // back to 16385, so the table levels off there.
          requestQueueDbService.deleteFirst()
        }

        requestQueueDbService.enqueue(request)
      }
    }

  private fun migrateStoredRequests() {
    val data = storage.getStorage(StorageType.INTERNAL)
    // With no stored list there is nothing to migrate.
    val result = data.get("faster_persistent_queue") ?: return

    try {
      // keep track of failed-migration requests to store them back to Internal Storage.
      val failedMigrationRequests = ArrayList<FasterRequest>()
      (requestListJsonAdapter.fromJson(result) ?: emptyList()).forEach { request ->
        // insertion returns -1 when it fails
        val requestEnqueued = requestQueueDbService.enqueue(request) != -1L
        if (!requestEnqueued) {
          failedMigrationRequests.add(request)
        }
      }

      // write the requests that could not be inserted into the DB back to the Internal Storage.
      val requestListJson = requestListJsonAdapter.toJson(failedMigrationRequests)
      // Rewriting with only the failures, an empty list when all succeed, keeps migrated requests
      // from being inserted again at the next start.
      data.write("faster_persistent_queue", requestListJson)
    } catch (e: Exception) {
      // When parsing fails the stored value is logged in full and not rewritten.
      FasterLogger.logError("Failed to read persisted requests from internal storage: $result", e)
    }
  }

  /**
   * Reads the next row through getNextRequest; a row leaves the database only through remove, by
   * its id.
   */
  suspend fun peek(): RequestRow? = withContext(coroutineContext) {
    mutex.withLock(lockOwner) {
      requestQueueDbService.getNextRequest()
    }
  }

  suspend fun remove(requestRow: RequestRow): Boolean = withContext(coroutineContext) {
    mutex.withLock(lockOwner) {
      requestQueueDbService.deleteRequest(requestRow.id)
    }
  }

  suspend fun size(): Int = withContext(coroutineContext) {
    mutex.withLock(lockOwner) {
      requestQueueDbService.count()
    }
  }

}
