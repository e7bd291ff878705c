/*
 * Stores outgoing requests in a SQLite table so they can be sent later in priority order. enqueue
 * writes a request's method, path and priority as columns, and its headers and body as Moshi JSON.
 * getNextRequest reads back the row with the highest priority_level and oldest created_at,
 * rebuilds the request, and pairs it with a handler looked up by path. deleteRequest removes the
 * row once it has been handled, and deleteFirst drops the lowest-priority, newest row. All of them
 * share one writable handle, which onWriteFailed replaces after a SQLite failure.
 */
package analytics.queue

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import app.logging.FasterLogger
import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import http.CachePriority
import http.HttpMethod
import java.util.Date

class RequestQueue
private constructor(
    private val context: Context,
    moshi: Moshi,
    val delegateFactory: HandlerRegistry = HandlerRegistry(),
) {
    companion object {
        /**
         * One shared queue per process; getOrCreate is synchronized, so concurrent first calls
         * build only one, and the context and moshi from later calls are ignored.
         */
        private var instance: RequestQueue? = null

        @Synchronized
        fun getOrCreate(context: Context, moshi: Moshi): RequestQueue {
            if (instance == null) {
                instance = RequestQueue(context, moshi)
            }
            return instance!!
        }
    }

    // Bodies round-trip as untyped maps, and headers as lists of name/value pairs; getNextRequest
    // decodes with these same adapters.
    private val bodyAdapter = moshi.adapter<Map<String, Any>>(Map::class.java)
    private val headerAdapter =
        moshi.adapter<List<Pair<String, String>>>(
            Types.newParameterizedType(
                List::class.java,
                Types.newParameterizedType(Pair::class.java, String::class.java, String::class.java),
            ),
        )

    private val dbHelper = RequestQueueDbHelper(context)
    // This is a var because onWriteFailed reassigns it after deleting the database.
    private var db = dbHelper.writableDatabase

    private fun readColumn(
        cursor: Cursor,
        columnName: String,
    ): String? {
        // getColumnIndex gives -1 when the cursor lacks the column, so this returns null instead
        // of letting getString throw; only headers are read this way.
        val column = cursor.getColumnIndex(columnName)
        if (column == -1) {
            FasterLogger.logInfo("This Request table has no column: $columnName.")
            return null
        }
        return cursor.getString(column)
    }

    // runSafely calls this after a failed task. Any later call that reads db gets the reopened
    // handle.
    private fun onWriteFailed(exception: Throwable) {
        FasterLogger.logError("Write to SQLite failed. The database will be deleted :/", exception)
        dbHelper.delete()
        // The deleted database is opened again, so later operations do not use the closed handle.
        db = dbHelper.writableDatabase
    }

    private fun <T : Any> convertJson(
        adapter: JsonAdapter<T>,
        json: String?,
        path: String,
        httpMethod: String,
    ): T? {
        // A null column returns null without calling the adapter; malformed JSON is logged with
        // the request's path and method and also yields null, so the request is rebuilt with that
        // field null rather than lost.
        return runCatching {
            json?.let { adapter.fromJson(it) }
        }.onFailure {
            FasterLogger.logError(
                "path: [$path] httpMethod [$httpMethod] convert [$json]",
                it,
            )
        }.getOrNull()
    }

    // Only SQLiteException and StackOverflowError are caught, and both give -1; other exceptions
    // reach the caller. So enqueue returns -1L and deleteRequest returns false when a write fails
    // this way.
    private fun runSafely(
        db: SQLiteDatabase,
        task: (database: SQLiteDatabase) -> Number,
    ): Number =
        try {
            task(db)
        } catch (exception: SQLiteException) {
            onWriteFailed(exception)

            // task not executed
            -1
        } catch (exception: StackOverflowError) {
            onWriteFailed(exception)

            // task not executed
            -1
        }

    fun enqueue(request: FasterRequest): Long {
        val values =
            ContentValues().apply {
                put("http_method", request.method.name)
                put("path", request.path)
                put("headers", headerAdapter.toJson(request.headers))
                put("body", bodyAdapter.toJson(request.body))
                put("priority", request.priority.name)
                put("priority_level", request.priority.level)
                put("created_at", request.createdAt.time)
            }
        // SQLiteDatabase.insert gives the new row id, or -1 on error.
        return runSafely(db) {
            it.insert("request_queue", null, values)
        }.toLong()
    }

    fun getNextRequest(): RequestRow? {
        val projection =
            arrayOf(
                "_id",
                "http_method",
                "path",
                "headers",
                "body",
                "priority",
                "priority_level",
                "created_at",
            )
        // Highest level first, and oldest first within a level. With rows (level 2, t=5), (level
        // 2, t=3) and (level 1, t=1), the limit of "1" picks (level 2, t=3).
        val sortOrder = "priority_level DESC, created_at ASC"
        val cursor = db.query("request_queue", projection, null, null, null, null, sortOrder, "1")
        // Any read failure, such as an unknown enum name in valueOf, is logged and gives null; the
        // row is not removed here.
        try {
            return cursor.use {
                if (it.moveToFirst()) {
                    val requestId = it.getLong(it.getColumnIndex("_id"))
                    val httpMethod = it.getString(it.getColumnIndex("http_method"))
                    val path = it.getString(it.getColumnIndex("path"))
                    val headers = readColumn(it, "headers")
                    val body = it.getString(it.getColumnIndex("body"))
                    val priority = it.getString(it.getColumnIndex("priority"))
                    val createdAt = it.getLong(it.getColumnIndex("created_at"))
                    val request =
                        FasterRequest(
                            HttpMethod.valueOf(httpMethod),
                            path,
                            convertJson(headerAdapter, headers, path, httpMethod),
                            convertJson(bodyAdapter, body, path, httpMethod),
                            CachePriority.valueOf(priority),
                            Date(createdAt),
                        )
                    val delegate = delegateFactory.findHandler(path)

                    // use is inline, so this return leaves getNextRequest directly, and the cursor
                    // is still closed.
                    return RequestRow(requestId, request, delegate)
                }
                return null
            }
        } catch (exception: Exception) {
            FasterLogger.logError("Error while trying to use the db cursor", exception)
        }

        return null
    }

    // An empty or unreadable table counts as 0.
    fun count(): Int {
        val cursor = db.rawQuery("SELECT count(*) FROM request_queue", null)
        return try {
            cursor.use {
                if (it.moveToFirst()) {
                    it.getLong(0).toInt()
                } else {
                    0
                }
            }
        } catch (exception: Exception) {
            FasterLogger.logError("Error while trying to use the db cursor", exception)
            return 0
        }
    }

    fun deleteRequest(requestId: Long): Boolean {
        val deleted =
            runSafely(db) {
                it.delete(
                    "request_queue",
                    "_id = ?",
                    arrayOf("$requestId"),
                )
            }
        // A failed delete returns -1 from runSafely, and a missing id deletes 0 rows; both give
        // false.
        return deleted.toInt() > 0
    }

    fun deleteFirst() {
        val projection =
            arrayOf(
                "_id",
                "priority_level",
                "created_at",
            )
        // This is the reverse of getNextRequest's order. With the same rows as there, (level 1,
        // t=1) is chosen.
        val sortOrder = "priority_level ASC, created_at DESC"
        val cursor = db.query("request_queue", projection, null, null, null, null, sortOrder, "1")
        val requestId =
            try {
                cursor.use {
                    if (it.moveToFirst()) {
                        it.getLong(it.getColumnIndex("_id"))
                    } else {
                        null
                    }
                }
            } catch (exception: Exception) {
                FasterLogger.logError("Error while trying to use the db cursor", exception)
                null
            }
        // With an empty table or a failed cursor read, nothing is deleted; the deleted-row count
        // is discarded.
        requestId?.let {
            runSafely(db) { database ->
                database.delete("request_queue", "_id = ?", arrayOf("$it"))
            }
        }
    }
}
