// STAND-IN for androidx.sqlite (an AAR that Maven cannot put on this build's classpath): the
// members Room's generated code calls, over the framework's android.database.sqlite.
package androidx.sqlite.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement

class SupportSQLiteDatabase(private val database: SQLiteDatabase) {
    fun execSQL(sql: String) = database.execSQL(sql)

    /**
     * Every argument is bound as its toString text. androidx's query(String, Array) binds each
     * argument by its type, so a Long stays an integer there.
     */
    fun query(sql: String, args: Array<out Any?> = emptyArray()): Cursor =
        database.rawQuery(sql, args.map { it?.toString() }.toTypedArray())

    fun compileStatement(sql: String) = SupportSQLiteStatement(database.compileStatement(sql))

    fun beginTransaction() = database.beginTransaction()

    fun setTransactionSuccessful() = database.setTransactionSuccessful()

    fun endTransaction() = database.endTransaction()
}

class SupportSQLiteStatement(private val statement: SQLiteStatement) {
    fun bindString(index: Int, value: String) = statement.bindString(index, value)

    fun bindLong(index: Int, value: Long) = statement.bindLong(index, value)

    fun bindNull(index: Int) = statement.bindNull(index)

    fun executeInsert(): Long = statement.executeInsert()

    fun executeUpdateDelete(): Int = statement.executeUpdateDelete()

    fun clearBindings() = statement.clearBindings()
}

interface SupportSQLiteOpenHelper {
    val writableDatabase: SupportSQLiteDatabase
    val readableDatabase: SupportSQLiteDatabase

    abstract class Callback(@JvmField val version: Int) {
        open fun onConfigure(db: SupportSQLiteDatabase) {}
        abstract fun onCreate(db: SupportSQLiteDatabase)
        abstract fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int)
        /**
         * Throws IllegalStateException here, while androidx's default throws SQLiteException with
         * this message.
         */
        open fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
            throw IllegalStateException("Can't downgrade database from version $oldVersion to $newVersion")
        }
        open fun onOpen(db: SupportSQLiteDatabase) {}
    }

    class Configuration(
        @JvmField val context: Context,
        @JvmField val name: String?,
        @JvmField val callback: Callback,
    ) {
        class Builder(private val context: Context) {
            private var name: String? = null
            private var callback: Callback? = null

            fun name(name: String?) = apply { this.name = name }

            fun callback(callback: Callback) = apply { this.callback = callback }

            fun build() = Configuration(context, name, requireNotNull(callback) { "A callback is required" })
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder(context)
        }
    }

    fun interface Factory {
        fun create(configuration: Configuration): SupportSQLiteOpenHelper
    }
}

/**
 * Opens the database through the framework's [SQLiteOpenHelper] and hands each step to the callback.
 */
class FrameworkSQLiteOpenHelperFactory : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val callback = configuration.callback
        val helper = object : SQLiteOpenHelper(configuration.context, configuration.name, null, callback.version) {
            override fun onConfigure(db: SQLiteDatabase) = callback.onConfigure(SupportSQLiteDatabase(db))
            override fun onCreate(db: SQLiteDatabase) = callback.onCreate(SupportSQLiteDatabase(db))
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
                callback.onUpgrade(SupportSQLiteDatabase(db), oldVersion, newVersion)
            override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
                callback.onDowngrade(SupportSQLiteDatabase(db), oldVersion, newVersion)
            override fun onOpen(db: SQLiteDatabase) = callback.onOpen(SupportSQLiteDatabase(db))
        }
        return object : SupportSQLiteOpenHelper {
            override val writableDatabase get() = SupportSQLiteDatabase(helper.writableDatabase)
            override val readableDatabase get() = SupportSQLiteDatabase(helper.readableDatabase)
        }
    }
}
