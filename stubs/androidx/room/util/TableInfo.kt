// STAND-IN for androidx.room.util.TableInfo: a table's shape, as the generated code expects it and
// as SQLite reports it (PRAGMA table_info, foreign_key_list, index_list and index_info).
package androidx.room.util

import androidx.sqlite.db.SupportSQLiteDatabase

class TableInfo(
    @JvmField val name: String,
    @JvmField val columns: Map<String, Column>,
    @JvmField val foreignKeys: Set<ForeignKey>,
    @JvmField val indices: Set<Index>?,
) {
    override fun equals(other: Any?): Boolean =
        other is TableInfo && name == other.name && columns == other.columns && foreignKeys == other.foreignKeys &&
            (indices == null || other.indices == null || indices == other.indices)

    override fun hashCode(): Int = 31 * (31 * name.hashCode() + columns.hashCode()) + foreignKeys.hashCode()

    override fun toString() = "TableInfo(name='$name', columns=$columns, foreignKeys=$foreignKeys, indices=$indices)"

    class Column(
        @JvmField val name: String,
        @JvmField val type: String,
        @JvmField val notNull: Boolean,
        @JvmField val primaryKeyPosition: Int,
        @JvmField val defaultValue: String?,
        @JvmField val createdFrom: Int,
    ) {
        /**
         * Compares the declared type text, ignoring case, and never the default values, so "INT"
         * and "INTEGER" differ here. Room compares type affinity, under which both are INTEGER,
         * and in some cases also checks default values.
         */
        override fun equals(other: Any?): Boolean =
            other is Column && name == other.name && type.uppercase() == other.type.uppercase() &&
                notNull == other.notNull && primaryKeyPosition == other.primaryKeyPosition

        override fun hashCode(): Int = (name.hashCode() * 31 + type.uppercase().hashCode()) * 31 + primaryKeyPosition

        override fun toString() = "Column{name='$name', type='$type', notNull=$notNull, primaryKeyPosition=$primaryKeyPosition}"
    }

    data class ForeignKey(
        @JvmField val referenceTable: String,
        @JvmField val onDelete: String,
        @JvmField val onUpdate: String,
        @JvmField val columnNames: List<String>,
        @JvmField val referenceColumnNames: List<String>,
    )

    data class Index(@JvmField val name: String, @JvmField val unique: Boolean, @JvmField val columns: List<String>)

    companion object {
        @JvmStatic
        fun read(database: SupportSQLiteDatabase, tableName: String): TableInfo {
            val columns = database.query("PRAGMA table_info(`$tableName`)").use { c ->
                buildMap {
                    while (c.moveToNext()) {
                        val name = c.getString(c.getColumnIndexOrThrow("name"))
                        put(name, Column(name, c.getString(c.getColumnIndexOrThrow("type")), c.getInt(c.getColumnIndexOrThrow("notnull")) != 0,
                            c.getInt(c.getColumnIndexOrThrow("pk")), c.getString(c.getColumnIndexOrThrow("dflt_value")), 2))
                    }
                }
            }
            val foreignKeys = database.query("PRAGMA foreign_key_list(`$tableName`)").use { c ->
                val rows = mutableListOf<List<String>>()
                while (c.moveToNext()) {
                    rows.add(listOf("id", "table", "on_delete", "on_update", "from", "to").map { c.getString(c.getColumnIndexOrThrow(it)) })
                }
                rows.groupBy { it[0] }.values.map { key ->
                    ForeignKey(key[0][1], key[0][2], key[0][3], key.map { it[4] }, key.map { it[5] })
                }.toSet()
            }
            val indices = database.query("PRAGMA index_list(`$tableName`)").use { c ->
                val list = mutableListOf<Pair<String, Boolean>>()
                while (c.moveToNext()) {
                    if (c.getString(c.getColumnIndexOrThrow("origin")) == "c") {
                        list.add(c.getString(c.getColumnIndexOrThrow("name")) to (c.getInt(c.getColumnIndexOrThrow("unique")) == 1))
                    }
                }
                list
            }.map { (name, unique) ->
                val indexColumns = database.query("PRAGMA index_info(`$name`)").use { c ->
                    buildList { while (c.moveToNext()) add(c.getString(c.getColumnIndexOrThrow("name"))) }
                }
                Index(name, unique, indexColumns)
            }.toSet()
            return TableInfo(tableName, columns, foreignKeys, indices)
        }
    }
}
