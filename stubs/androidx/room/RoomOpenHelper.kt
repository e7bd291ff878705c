// STAND-IN for androidx.room's RoomOpenHelper: creates the tables through the generated delegate,
// keeps the identity hash in room_master_table and checks it on open, validates the schema and,
// without migrations, recreates the tables when the configuration allows it.
package androidx.room

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

class RoomOpenHelper(
    private val configuration: DatabaseConfiguration,
    private val delegate: Delegate,
    private val identityHash: String,
    private val legacyHash: String,
) : SupportSQLiteOpenHelper.Callback(delegate.version) {

    override fun onCreate(db: SupportSQLiteDatabase) {
        delegate.createAllTables(db)
        delegate.onCreate(db)
    }

    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
        recreate(db, configuration.allowDestructiveMigration, oldVersion, newVersion)

    /**
     * Only the downgrade flag allows this here; in Room, fallbackToDestructiveMigration alone also
     * permits a destructive downgrade.
     */
    override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
        recreate(db, configuration.allowDestructiveMigrationOnDowngrade, oldVersion, newVersion)

    override fun onOpen(db: SupportSQLiteDatabase) {
        checkIdentity(db)
        delegate.onOpen(db)
    }

    private fun recreate(db: SupportSQLiteDatabase, allowed: Boolean, oldVersion: Int, newVersion: Int) {
        check(allowed) { "A migration from $oldVersion to $newVersion was required but not found." }
        delegate.dropAllTables(db)
        delegate.createAllTables(db)
    }

    /**
     * Validates the schema on every open and fails if room_master_table is missing. Room validates
     * only when that table is absent, and then writes the hash.
     */
    private fun checkIdentity(db: SupportSQLiteDatabase) {
        val hash = db.query("SELECT identity_hash FROM room_master_table WHERE id = 42 LIMIT 1").use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        check(hash == identityHash || hash == legacyHash) {
            "Room cannot verify the data integrity. Expected identity hash: $identityHash, found: $hash"
        }
        val result = delegate.onValidateSchema(db)
        check(result.isValid) { "Migration didn't properly handle: ${result.expectedFoundMsg}" }
    }

    abstract class Delegate(@JvmField val version: Int) {
        abstract fun createAllTables(db: SupportSQLiteDatabase)
        abstract fun dropAllTables(db: SupportSQLiteDatabase)
        abstract fun onCreate(db: SupportSQLiteDatabase)
        abstract fun onOpen(db: SupportSQLiteDatabase)
        abstract fun onPreMigrate(db: SupportSQLiteDatabase)
        abstract fun onPostMigrate(db: SupportSQLiteDatabase)
        abstract fun onValidateSchema(db: SupportSQLiteDatabase): ValidationResult
    }

    class ValidationResult(@JvmField val isValid: Boolean, @JvmField val expectedFoundMsg: String?)
}
