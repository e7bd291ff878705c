// STAND-IN for androidx.room (Room's runtime is an AAR that Maven cannot put on this build's
// classpath): the members RemoteConfigDatabase and its generated code call, doing the real work on
// androidx.sqlite's stand-in: tables made by the generated code, identity hash kept and checked,
// schema validated, destructive migration.
package androidx.room

import android.content.Context
import android.database.Cursor
import androidx.sqlite.db.FrameworkSQLiteOpenHelperFactory
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

object Room {
    @JvmStatic
    fun <T : RoomDatabase> databaseBuilder(context: Context, klass: Class<T>, name: String) =
        RoomDatabase.Builder(context, klass, name)
}

class DatabaseConfiguration(
    @JvmField val context: Context,
    @JvmField val name: String?,
    @JvmField val sqliteOpenHelperFactory: SupportSQLiteOpenHelper.Factory,
    @JvmField val callbacks: List<RoomDatabase.Callback>?,
    @JvmField val allowDestructiveMigration: Boolean,
    @JvmField val allowDestructiveMigrationOnDowngrade: Boolean,
)

/**
 * Does nothing in this stub: it installs no triggers and reports no change to these tables, unlike
 * Room's tracker, which notifies its observers.
 */
class InvalidationTracker(
    private val database: RoomDatabase,
    private val shadowTables: Map<String, String>,
    private val viewTables: Map<String, Set<String>>,
    vararg tableNames: String,
)

abstract class RoomDatabase {
    @JvmField
    protected var mCallbacks: List<Callback>? = null

    @JvmField
    protected var mDatabase: SupportSQLiteDatabase? = null

    private lateinit var openHelper: SupportSQLiteOpenHelper

    fun init(configuration: DatabaseConfiguration) {
        mCallbacks = configuration.callbacks
        createInvalidationTracker()
        openHelper = createOpenHelper(configuration)
    }

    protected abstract fun createOpenHelper(databaseConfiguration: DatabaseConfiguration): SupportSQLiteOpenHelper

    protected abstract fun createInvalidationTracker(): InvalidationTracker

    abstract fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>>

    protected fun internalInitInvalidationTracker(db: SupportSQLiteDatabase) {
        mDatabase = db
    }

    fun getOpenHelper(): SupportSQLiteOpenHelper = openHelper

    /**
     * This stub's body is empty; Room's version throws when a blocking call runs inside a
     * suspending transaction.
     */
    fun assertNotSuspendingTransaction() {}

    fun query(sql: String, args: Array<out Any?>?): Cursor = openHelper.writableDatabase.query(sql, args ?: emptyArray())

    fun beginTransaction() = openHelper.writableDatabase.beginTransaction()

    fun setTransactionSuccessful() = openHelper.writableDatabase.setTransactionSuccessful()

    fun endTransaction() = openHelper.writableDatabase.endTransaction()

    abstract class Callback {
        open fun onCreate(db: SupportSQLiteDatabase) {}
        open fun onOpen(db: SupportSQLiteDatabase) {}
        open fun onDestructiveMigration(db: SupportSQLiteDatabase) {}
    }

    class Builder<T : RoomDatabase>(
        private val context: Context,
        private val klass: Class<T>,
        private val name: String,
    ) {
        private var destructive = false
        private var destructiveOnDowngrade = false

        fun fallbackToDestructiveMigration() = apply { destructive = true }

        fun fallbackToDestructiveMigrationOnDowngrade() = apply { destructiveOnDowngrade = true }

        /**
         * Makes the generated `<Name>_Impl` class, as Room does.
         */
        fun build(): T {
            @Suppress("UNCHECKED_CAST")
            val implementation = Class.forName(klass.name + "_Impl").getDeclaredConstructor().newInstance() as T
            // Callbacks are always empty, because this builder has no addCallback, unlike Room's.
            implementation.init(
                DatabaseConfiguration(context, name, FrameworkSQLiteOpenHelperFactory(), emptyList(), destructive, destructiveOnDowngrade)
            )
            return implementation
        }
    }
}
