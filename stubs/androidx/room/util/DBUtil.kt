// STAND-IN for androidx.room.util.DBUtil: drops the triggers Room keeps full-text tables in sync
// with.
package androidx.room.util

import androidx.sqlite.db.SupportSQLiteDatabase

object DBUtil {
    @JvmStatic
    fun dropFtsSyncTriggers(db: SupportSQLiteDatabase) {
        val triggers = db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'").use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }
        }
        triggers.filter { it.startsWith("room_fts_content_sync_") }.forEach { db.execSQL("DROP TRIGGER IF EXISTS $it") }
    }
}
