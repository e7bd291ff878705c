/*
 * Creates and versions the SQLite database that holds queued requests in one request_queue table.
 * Any version change, up or down, drops the table and recreates it, discarding queued rows, and
 * delete closes the helper before removing the database file.
 */
package analytics.queue

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

internal class RequestQueueDbHelper(context: Context) :
  SQLiteOpenHelper(context, "FasterRequestQueue.db", null, 2) {

  /**
   * Resolves the same file name the helper opens, so delete removes that database.
   */
  private val databaseFile: File = context.getDatabasePath("FasterRequestQueue.db")

  companion object {
    const val CREATE_TABLE_SQL = "CREATE TABLE request_queue (\n" +
      "_id INTEGER PRIMARY KEY,\n" +
      "http_method TEXT,\n" +
      "path TEXT,\n" +
      "headers TEXT,\n" +
      "body TEXT,\n" +
      "priority TEXT,\n" +
      "priority_level INTEGER,\n" +
      "created_at INTEGER" +
      ")"
  }

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(CREATE_TABLE_SQL)
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    db.execSQL("DROP TABLE IF EXISTS request_queue")
    onCreate(db)
  }

  override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    onUpgrade(db, oldVersion, newVersion)
  }

  fun delete() {
    // Closing first leaves no open connection on the file being removed.
    close()
    databaseFile.delete()
  }

}
