/*
 * Implements ConfigDao on the schema_data table through a Room database handle. It offers a batch
 * insert that replaces rows with a conflicting unique key, a full read, and a delete of rows that
 * do not carry the highest fetchedAt. Each write runs in a transaction that is marked successful
 * only after all its statements have run, so an exception midway commits nothing. The static bind
 * and read helpers map Java null to SQL NULL and back, and SettingsDao_Impl reuses read.
 */
package com.drabeza.faster.sdk.remoteconfigv2.data.database.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.drabeza.faster.sdk.remoteconfigv2.data.entities.SchemaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ConfigDao_Impl implements ConfigDao {
    private final RoomDatabase __db;

    public ConfigDao_Impl(RoomDatabase __db) {
        this.__db = __db;
    }

    @Override
    public void insertSchemas(List<SchemaData> schemas) {
        // Each method first asserts it is not inside a suspending transaction, then does its work
        // on the caller's thread.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // One compiled statement is reused for every schema. An empty list commits a
            // transaction that changed nothing.
            SupportSQLiteStatement stmt = __db.getOpenHelper().getWritableDatabase().compileStatement(
                    "INSERT OR REPLACE INTO `schema_data` (`schemaName`,`conditionId`,`conditionName`,`variantId`,`variantName`,`experimentId`,`experimentName`,`allocationUnit`,`allocationType`,`updatedAt`,`fetchedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
            for (SchemaData value : schemas) {
                // Bindings are reset before each row. All eleven slots are then bound again, with
                // null fields bound as NULL.
                stmt.clearBindings();
                bind(stmt, 1, value.getSchemaName());
                bind(stmt, 2, value.getConditionId());
                bind(stmt, 3, value.getConditionName());
                bind(stmt, 4, value.getVariantId());
                bind(stmt, 5, value.getVariantName());
                bind(stmt, 6, value.getExperimentId());
                bind(stmt, 7, value.getExperimentName());
                bind(stmt, 8, value.getAllocationUnit());
                bind(stmt, 9, value.getAllocationType());
                bind(stmt, 10, value.getUpdatedAt());
                bind(stmt, 11, value.getFetchedAt());
                stmt.executeInsert();
            }
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<SchemaData> getSchemas() {
        __db.assertNotSuspendingTransaction();
        // Every column is read as text by name, in the order of the SchemaData constructor.
        final Cursor _cursor = __db.query("SELECT * FROM schema_data", null);
        try {
            final List<SchemaData> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new SchemaData(
                        read(_cursor, "schemaName"), read(_cursor, "conditionId"), read(_cursor, "conditionName"),
                        read(_cursor, "variantId"), read(_cursor, "variantName"), read(_cursor, "experimentId"),
                        read(_cursor, "experimentName"), read(_cursor, "allocationUnit"), read(_cursor, "allocationType"),
                        read(_cursor, "updatedAt"), read(_cursor, "fetchedAt")));
            }
            return _result;
        } finally {
            // The cursor is closed even if building a row throws.
            _cursor.close();
        }
    }

    @Override
    public int deleteNotLatestFetch() {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // IS NOT treats NULL as a comparable value. Rows with a null fetchedAt are deleted
            // when some row has a value, and an all-null table keeps every row because MAX is then
            // NULL. fetchedAt is stored as text, so MAX compares strings. For example, values
            // "100", "100" and "90" keep both "100" rows and return 1. An empty table returns 0.
            final int _result = __db.getOpenHelper().getWritableDatabase().compileStatement(
                    "DELETE FROM schema_data WHERE fetchedAt IS NOT (SELECT MAX(fetchedAt) FROM schema_data)").executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * bindString does not accept null, so a null value is routed to bindNull instead.
     */
    static void bind(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if the column is missing. A NULL cell
     * comes back as Java null rather than passing through getString.
     */
    static String read(Cursor cursor, String column) {
        final int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * The list is empty because no type converters are used.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
