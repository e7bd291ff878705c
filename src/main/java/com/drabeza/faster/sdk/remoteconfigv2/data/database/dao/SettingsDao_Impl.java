/*
 * Implements SettingsDao on the schema_value table: a batch insert inside one transaction, and a
 * read of one schema's rows sorted by id. Text columns are read with ConfigDao_Impl.read, so NULL
 * cells come back as null.
 */
package com.drabeza.faster.sdk.remoteconfigv2.data.database.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.drabeza.faster.sdk.remoteconfigv2.data.entities.SchemaValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SettingsDao_Impl implements SettingsDao {
    private final RoomDatabase __db;

    public SettingsDao_Impl(RoomDatabase __db) {
        this.__db = __db;
    }

    @Override
    public void insertValues(List<SchemaValue> values) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // nullif binds an id of 0 as NULL, and any other id is stored as given. OR ABORT makes
            // a constraint violation throw. The exception skips setTransactionSuccessful, so the
            // whole batch is rolled back.
            SupportSQLiteStatement stmt = __db.getOpenHelper().getWritableDatabase().compileStatement(
                    "INSERT OR ABORT INTO `schema_value` (`id`,`schemaName`,`key`,`value`,`type`) VALUES (nullif(?, 0),?,?,?,?)");
            for (SchemaValue value : values) {
                stmt.clearBindings();
                stmt.bindLong(1, value.getId());
                // These four fields are bound with bindString and no null check, so each must be
                // non-null.
                stmt.bindString(2, value.getSchemaName());
                stmt.bindString(3, value.getKey());
                stmt.bindString(4, value.getValue());
                stmt.bindString(5, value.getType());
                stmt.executeInsert();
            }
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<SchemaValue> getValues(String schemaName) {
        __db.assertNotSuspendingTransaction();
        // Rows come back sorted by id. ActivateUseCase builds its map with associate, which keeps
        // the last pair, so for a duplicate key the row with the higher id wins.
        final Cursor _cursor = __db.query("SELECT * FROM schema_value WHERE schemaName = ? ORDER BY id", new Object[]{schemaName});
        try {
            final List<SchemaValue> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new SchemaValue(
                        _cursor.getLong(_cursor.getColumnIndexOrThrow("id")),
                        ConfigDao_Impl.read(_cursor, "schemaName"), ConfigDao_Impl.read(_cursor, "key"),
                        ConfigDao_Impl.read(_cursor, "value"), ConfigDao_Impl.read(_cursor, "type")));
            }
            return _result;
        } finally {
            // The cursor is closed even if reading a row throws.
            _cursor.close();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
