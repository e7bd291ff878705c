/*
 * Persists remote config assignments in the SQLite "configs" table and reads them back. Saves and
 * deletes each run inside a single transaction, so a failure rolls back every write of that call.
 * An SQLite error or stack overflow during a write goes to handleWriteError, which deletes the
 * whole database file and removes two shared-preference keys. Reads return every stored row, and a
 * cursor error is logged rather than thrown.
 */
package app.remoteconfig.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteException
import app.assignment.ConfigAssignment
import app.logging.FasterLogger
import storage.SharedPreferencesService

// Version 1 - base version
// Version 2 - added condition name
// Version 3 - swapped updatedAt with fetchedAt values in db
// Version 4 - Added allocation_id and allocation_key columns
// Version 5 - Added event_sampling column

class ConfigsDbService(
  context: Context,
  private val sharedPrefs: SharedPreferencesService,
  private val dbHelper: RemoteConfigDbHelper = RemoteConfigDbHelper(context)
) {
  companion object {
    private var instance: ConfigsDbService? = null
    /**
     * Synchronized so concurrent first callers share one service. Later calls ignore their
     * arguments and return the first instance.
     */
    @Synchronized fun getInstance(context: Context, sharedPrefsService: SharedPreferencesService): ConfigsDbService {
      instance = instance ?: ConfigsDbService(context, sharedPrefsService)
      return instance!!
    }
  }

  /**
   * Returns true only when every replace returns a row id and no exception is caught. An empty
   * list commits an empty transaction and returns true.
   */
  fun saveConfigs(configs: List<ConfigAssignment>): Boolean {

    var exception: Throwable? = null
    var nowSuccess = true

    // Each replace below joins this transaction, so nothing persists unless
    // setTransactionSuccessful runs before endTransaction.
    dbHelper.writableDatabase.beginTransaction()

    try {
      for (c in configs) {

        val row = c.toContentValues()

        // replace is an insert-or-replace keyed by the config_key primary key, so a config whose
        // key already exists overwrites its row. A return of -1 marks a failed row.
        if (dbHelper.writableDatabase.replace(
            "configs",
            null,
            row
          ) == -1L
        ) {
          // A failed row does not stop the loop. Later rows are still tried, but the false flag
          // keeps the whole transaction from committing.
          nowSuccess = false
        }
      }
      // commit transaction in case all writes were successful.
      if (nowSuccess)
        dbHelper.writableDatabase.setTransactionSuccessful()
    } catch (se: SQLiteException) {
      // If there's an error, we may not have written all the configs.
      // As we're targeting atomicity, we stop here and ignore all writes.
      exception = se
    } catch (so: StackOverflowError) {
      // A stack overflow is handled exactly like an SQLite error.
      exception = so
    } finally {
      // endTransaction rolls back unless the transaction was marked successful, so either a false
      // flag or a caught exception discards every write from this call.
      dbHelper.writableDatabase.endTransaction()
    }

    // Only a caught exception wipes the database. A -1 result alone just rolls back and returns
    // false.
    if (exception != null) {
      handleWriteError(exception)
      nowSuccess = false
    }
    return nowSuccess
  }

  fun loadConfigs(): List<ConfigAssignment> {
    val columnNames =
      arrayOf(
        "config_key",
        "config_value",
        "condition_id",
        "updated_at",
        "fetched_at",
        "condition_name",
        "allocation_key",
        "allocation_id",
        "event_sampling",
      )

    // No selection, grouping or ordering is given, so every row in the table is returned, in
    // whatever order SQLite yields.
    val cursor = dbHelper.readableDatabase.query(
      "configs",
      columnNames,
      null,
      null,
      null,
      null,
      null,
      null,
    )

    val results = mutableListOf<ConfigAssignment>()

    try {
      // use closes the cursor even when building a row throws.
      cursor.use {
        while (cursor.moveToNext()) {
          // The constructor takes the condition name before the fetch time.
          results.add(
            ConfigAssignment(
              cursor.getString(
                cursor.getColumnIndex(
                  "config_key"
                )
              ),
              cursor.getString(
                cursor.getColumnIndex(
                  "config_value"
                )
              ),
              cursor.getString(
                cursor.getColumnIndex(
                  "condition_id"
                )
              ),
              cursor.getString(
                cursor.getColumnIndex(
                  "updated_at"
                )
              ),
              cursor.getString(
                cursor.getColumnIndex(
                  "condition_name"
                )
              ),
              cursor.getString(
                cursor.getColumnIndex(
                  "fetched_at"
                )
              ),
              cursor.getString(
                cursor.getColumnIndex(
                  "allocation_key"
                )
              ),
              cursor.getString(
                cursor.getColumnIndex(
                  "allocation_id"
                )
              ),
              cursor.getString(
                cursor.getColumnIndex(
                  "event_sampling"
                )
              )
            )
          )
        }
      }
    } catch (e: Exception) {
      // A failure mid-loop keeps the rows already added, so callers can receive a partial list
      // instead of an exception.
      FasterLogger.logError("Error while trying to use the db cursor", e)
    }
    return results
  }

  /**
   * Wipes the stored configs together with the two preference keys, so the table and those keys
   * are cleared together.
   */
  fun handleWriteError(e: Throwable) {
    FasterLogger.logError("Write to ConfigsDbService SQLite failed. The database will be deleted :/", e)
    dbHelper.deleteDatabase()
    sharedPrefs.remove("last_fetch_timestamp_v3")
    sharedPrefs.remove("last_hash")
  }

  /**
   * Deletes rows by key inside one transaction. A name with no matching row deletes nothing and is
   * not an error.
   */
  fun deleteConfigs(configsName: List<String>) {
    val db = dbHelper.writableDatabase

    var exception: Throwable? = null

    dbHelper.writableDatabase.beginTransaction()
    try {
      for (configName in configsName) {

        val whereClause = "config_key = ?"
        val selectionArgs = arrayOf(configName)

        db.delete("configs", whereClause, selectionArgs)
      }

      // commit transaction in case no error occurs.
      dbHelper.writableDatabase.setTransactionSuccessful()
    } catch (se: SQLiteException) {
      exception = se
    } catch (so: StackOverflowError) {
      exception = so
    } finally {
      dbHelper.writableDatabase.endTransaction()
    }

    // Unlike saveConfigs, nothing is returned, so callers cannot tell whether a failure wiped the
    // database.
    if (exception != null) {
      handleWriteError(exception)
    }
  }

  /**
   * The keys must match the configs column names. With an unknown column, replace reports -1 for
   * that row.
   */
  fun ConfigAssignment.toContentValues(): ContentValues {
    val contentValues = ContentValues().apply {
      put("config_key", key)
      put("config_value", value)
      put("condition_id", conditionId)
      put("updated_at", updatedAt)
      put("fetched_at", fetchedAt)
      put("condition_name", conditionName)
      put("allocation_id", allocationId)
      put("allocation_key", allocationKey)
      put("event_sampling", eventSampling)
    }
    return contentValues
  }
}
