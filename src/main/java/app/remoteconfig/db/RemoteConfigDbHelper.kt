/*
 * Opens the remote config SQLite database at schema version 5 and migrates older databases step by
 * step. onUpgrade runs every step newer than the stored version. For example, a version 1 database
 * gains condition_name, is then rebuilt with the allocation columns, and finally gains
 * event_sampling. Downgrades reuse that same method. deleteDatabase closes the helper and removes
 * the file, so the next open starts empty.
 */
package app.remoteconfig.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

private const val DATABASE_VERSION = 5
private const val DATABASE_NAME = "FasterRemoteConfig.db"

class RemoteConfigDbHelper(context: Context) : SQLiteOpenHelper(
  context,
  DATABASE_NAME,
  null,
  DATABASE_VERSION
) {

  companion object {
    private val CREATE_TABLE_SQL =
      "CREATE TABLE configs (\nconfig_key TEXT PRIMARY KEY,\nconfig_value TEXT,\ncondition_id TEXT,\ncondition_name TEXT,\nupdated_at TEXT,\nfetched_at TEXT,\nallocation_id TEXT,\nallocation_key TEXT,\nevent_sampling TEXT)"
  }

  /**
   * Resolved once at construction so deleteDatabase can remove the file without needing a Context.
   */
  private val databaseFile = context.getDatabasePath(DATABASE_NAME)

  /**
   * Runs only when no database file exists. The table gets every current column at once, so no
   * upgrade step applies to it.
   */
  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(CREATE_TABLE_SQL)
  }

  /**
   * A stored version above 5, such as 6 arriving through onDowngrade, matches none of these
   * checks, so no step runs.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion < 2) {
      addConditionName(db)
    }
    if (oldVersion < 4) {
      // A version 3 database only has its two timestamp columns swapped, while versions 1 and 2 go
      // through the table rebuild.
      if (oldVersion == 3) {
        swapUpdatedAndFetched(db)
      } else {
        // For version 1 this runs after addConditionName, which the rebuild's copy step needs
        // because it selects condition_name.
        recreateConfigsTable(db)
      }
    }
    if (oldVersion < 5) {
      addEventSampling(db)
    }
  }

  fun swapUpdatedAndFetched(db: SQLiteDatabase) {
    // Both assignments read the row's values from before the update, so the two columns are
    // exchanged rather than one being copied over the other.
    val fixTableSql = "UPDATE configs\n SET updated_at=fetched_at,\n     fetched_at=updated_at;"
    db.execSQL(fixTableSql)
  }

  fun addConditionName(db: SQLiteDatabase) {
    // Add "condition_name" column in table "configs"
    val alterQuery = "ALTER TABLE configs ADD COLUMN condition_name TEXT NOT NULL DEFAULT '';"
    db.execSQL(alterQuery)
  }



  /**
   * Moves the six base columns through a temporary table and recreates configs with those same
   * columns. It then appends the two allocation columns, which are NULL for existing rows. The
   * order matters: the old table may only be dropped once its rows are safe in the temporary
   * table.
   */
  fun recreateConfigsTable(db: SQLiteDatabase) {
    val tempTableName = "temp_configs"
    val createTempTableQuery = "CREATE TEMPORARY TABLE $tempTableName ("+
      "config_key TEXT PRIMARY KEY,\nconfig_value TEXT,\ncondition_id TEXT,\ncondition_name TEXT,\nupdated_at TEXT,\nfetched_at TEXT"+
      ");"
    db.execSQL(createTempTableQuery)

    val copyDataQuery = "INSERT INTO $tempTableName SELECT "+
      "config_key,\nconfig_value,\ncondition_id,\ncondition_name,\nupdated_at,\nfetched_at" +
      " FROM configs;"
    db.execSQL(copyDataQuery)

    val dropOldTableQuery = "DROP TABLE configs;"
    db.execSQL(dropOldTableQuery)

    val createNewTableQuery = "CREATE TABLE configs ("+
      "config_key TEXT PRIMARY KEY,\nconfig_value TEXT,\ncondition_id TEXT,\ncondition_name TEXT,\nupdated_at TEXT,\nfetched_at TEXT"+
      ");"
    db.execSQL(createNewTableQuery)

    val copyDataBackQuery = "INSERT INTO configs SELECT "+
      "config_key,\nconfig_value,\ncondition_id,\ncondition_name,\nupdated_at,\nfetched_at" +
      " FROM $tempTableName;"
    db.execSQL(copyDataBackQuery)

    val dropTempTableQuery = "DROP TABLE $tempTableName; "
    db.execSQL(dropTempTableQuery)
    val addAllocationIdQuery = "ALTER TABLE configs ADD COLUMN allocation_id TEXT DEFAULT NULL;"
    db.execSQL(addAllocationIdQuery)
    val addAllocationKeyQuery = "ALTER TABLE configs ADD COLUMN allocation_key TEXT DEFAULT NULL;"
    db.execSQL(addAllocationKeyQuery)
  }

  fun addEventSampling(db: SQLiteDatabase) {
    // Add "event_sampling" column in table "configs"
    val alterQuery = "ALTER TABLE configs ADD COLUMN event_sampling TEXT DEFAULT NULL;"
    db.execSQL(alterQuery)
  }

  override fun onDowngrade(
    db: SQLiteDatabase,
    oldVersion: Int,
    newVersion: Int
  ) {
    // Runs the upgrade steps instead of failing on a downgrade
    onUpgrade(db, oldVersion, newVersion)
  }

  fun deleteDatabase() {
    // Closing first releases the open connection. The next readable or writable access reopens the
    // database and, with the file gone, runs onCreate.
    close()
    databaseFile.delete()
  }
}
