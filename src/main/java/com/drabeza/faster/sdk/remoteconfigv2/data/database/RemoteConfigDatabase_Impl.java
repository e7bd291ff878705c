/*
 * Room implementation of RemoteConfigDatabase: it hands out one lazily built instance of each DAO,
 * builds the SQLite open helper that creates, drops, opens and checks the schema_data and
 * schema_value tables, and reports the type converters each DAO needs. schema_data keeps one
 * metadata row per schemaName, and schema_value keeps key/value/type rows tied to that name by a
 * foreign key with cascading delete. Opening turns on foreign-key enforcement so that cascade
 * takes effect. Validation compares the live tables with the expected layout at schema version 1.
 */
package com.drabeza.faster.sdk.remoteconfigv2.data.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.drabeza.faster.sdk.remoteconfigv2.data.database.dao.ConfigDao;
import com.drabeza.faster.sdk.remoteconfigv2.data.database.dao.ConfigDao_Impl;
import com.drabeza.faster.sdk.remoteconfigv2.data.database.dao.SettingsDao;
import com.drabeza.faster.sdk.remoteconfigv2.data.database.dao.SettingsDao_Impl;

public final class RemoteConfigDatabase_Impl extends RemoteConfigDatabase {
    /**
     * volatile is what makes the lock-free read in configDao correct: without it a thread could
     * see a non-null reference to a not yet fully built ConfigDao_Impl.
     */
    public volatile ConfigDao schemaDao;
    public volatile SettingsDao valueDao;

    @Override
    public ConfigDao configDao() {
        // Fast path without locking; the second null check inside the synchronized block makes
        // sure two racing threads still create only one ConfigDao_Impl.
        if (this.schemaDao != null) {
            return this.schemaDao;
        }
        synchronized (this) {
            if (this.schemaDao == null) {
                this.schemaDao = new ConfigDao_Impl(this);
            }
            return this.schemaDao;
        }
    }

    @Override
    public SettingsDao settingsDao() {
        // Same double-checked pattern as configDao, guarding valueDao with the same lock on this.
        if (this.valueDao != null) {
            return this.valueDao;
        }
        synchronized (this) {
            if (this.valueDao == null) {
                this.valueDao = new SettingsDao_Impl(this);
            }
            return this.valueDao;
        }
    }

    @Override // androidx.room.RoomDatabase
    public InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean no shadow tables and no views; observers are told about writes
        // to schema_data and schema_value only.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "schema_data", "schema_value");
    }

    @Override // androidx.room.RoomDatabase
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The delegate is built for version 1, and its first string is the same identity hash that
        // createAllTables writes to room_master_table, so any change to the table SQL must be
        // matched by new hash values here.
        return databaseConfiguration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context).name(databaseConfiguration.name).callback(new RoomOpenHelper(databaseConfiguration, new androidx.room.RoomOpenHelper.Delegate(1) {

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // schemaName is the primary key, so each schema has at most one metadata row;
                // every other column may be null.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `schema_data` (`schemaName` TEXT NOT NULL, `conditionId` TEXT, `conditionName` TEXT, `variantId` TEXT, `variantName` TEXT, `experimentId` TEXT, `experimentName` TEXT, `allocationUnit` TEXT, `allocationType` TEXT, `updatedAt` TEXT, `fetchedAt` TEXT, PRIMARY KEY(`schemaName`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `schema_value` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `schemaName` TEXT NOT NULL, `key` TEXT NOT NULL, `value` TEXT NOT NULL, `type` TEXT NOT NULL, FOREIGN KEY(`schemaName`) REFERENCES `schema_data`(`schemaName`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Indexes the foreign-key column so that lookups by schemaName and cascading
                // deletes do not scan the whole table.
                supportSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_schema_value_schemaName` ON `schema_value` (`schemaName`)");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE with the fixed id 42 keeps exactly one row holding the
                // identity hash, however many times this runs.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '294ec1db73385fc7dd6df334657ee5fc')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `schema_data`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `schema_value`");
                // After both tables are gone, each registered callback is told about the
                // destructive migration, in list order.
                if (RemoteConfigDatabase_Impl.this.mCallbacks != null) {
                    int size = RemoteConfigDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        RemoteConfigDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (RemoteConfigDatabase_Impl.this.mCallbacks != null) {
                    int size = RemoteConfigDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        RemoteConfigDatabase_Impl.this.mCallbacks.get(i).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // The connection is stored before anything else so the invalidation tracker and
                // the callbacks below work against this opened database.
                RemoteConfigDatabase_Impl.this.mDatabase = supportSQLiteDatabase;
                // SQLite enforces foreign keys per connection and leaves them off by default, so
                // without this the cascade on schema_value would never fire.
                supportSQLiteDatabase.execSQL("PRAGMA foreign_keys = ON");
                RemoteConfigDatabase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (RemoteConfigDatabase_Impl.this.mCallbacks != null) {
                    int size = RemoteConfigDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        RemoteConfigDatabase_Impl.this.mCallbacks.get(i).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Drops any Room FTS content-sync triggers left after a migration; createAllTables
                // makes none.
                androidx.room.util.DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Each Column gives name, type, not-null, primary-key position, default and
                // origin. For example, schemaName is TEXT, not null, position 1; the other ten
                // columns are nullable with position 0.
                HashMap columnsSchemaData = new HashMap(11);
                columnsSchemaData.put("schemaName", new TableInfo.Column("schemaName", "TEXT", true, 1, null, 1));
                columnsSchemaData.put("conditionId", new TableInfo.Column("conditionId", "TEXT", false, 0, null, 1));
                columnsSchemaData.put("conditionName", new TableInfo.Column("conditionName", "TEXT", false, 0, null, 1));
                columnsSchemaData.put("variantId", new TableInfo.Column("variantId", "TEXT", false, 0, null, 1));
                columnsSchemaData.put("variantName", new TableInfo.Column("variantName", "TEXT", false, 0, null, 1));
                columnsSchemaData.put("experimentId", new TableInfo.Column("experimentId", "TEXT", false, 0, null, 1));
                columnsSchemaData.put("experimentName", new TableInfo.Column("experimentName", "TEXT", false, 0, null, 1));
                columnsSchemaData.put("allocationUnit", new TableInfo.Column("allocationUnit", "TEXT", false, 0, null, 1));
                columnsSchemaData.put("allocationType", new TableInfo.Column("allocationType", "TEXT", false, 0, null, 1));
                columnsSchemaData.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", false, 0, null, 1));
                columnsSchemaData.put("fetchedAt", new TableInfo.Column("fetchedAt", "TEXT", false, 0, null, 1));
                TableInfo infoSchemaData = new TableInfo("schema_data", columnsSchemaData, new HashSet(0), new HashSet(0));
                // TableInfo.read takes the actual layout from the open database, and equals
                // compares columns, foreign keys and indices.
                TableInfo existingSchemaData = TableInfo.read(supportSQLiteDatabase, "schema_data");
                // schema_data is checked first; on a mismatch the result returns at once, and
                // schema_value is not examined.
                if (!infoSchemaData.equals(existingSchemaData)) {
                    return new RoomOpenHelper.ValidationResult(false, "schema_data(com.drabeza.faster.sdk.remoteconfigv2.data.entities.SchemaData).\n Expected:\n" + infoSchemaData + "\n Found:\n" + existingSchemaData);
                }
                HashMap columnsSchemaValue = new HashMap(5);
                columnsSchemaValue.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                columnsSchemaValue.put("schemaName", new TableInfo.Column("schemaName", "TEXT", true, 0, null, 1));
                columnsSchemaValue.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, 1));
                columnsSchemaValue.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
                columnsSchemaValue.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                HashSet foreignKeysSchemaValue = new HashSet(1);
                // Arguments are the parent table, the on-delete action and the on-update action,
                // and they must match the FOREIGN KEY clause in createAllTables exactly.
                foreignKeysSchemaValue.add(new TableInfo.ForeignKey("schema_data", "CASCADE", "NO ACTION", Arrays.asList("schemaName"), Arrays.asList("schemaName")));
                HashSet indicesSchemaValue = new HashSet(1);
                // The index is declared non-unique, matching the plain CREATE INDEX above.
                indicesSchemaValue.add(new TableInfo.Index("index_schema_value_schemaName", false, Arrays.asList("schemaName")));
                TableInfo infoSchemaValue = new TableInfo("schema_value", columnsSchemaValue, foreignKeysSchemaValue, indicesSchemaValue);
                TableInfo existingSchemaValue = TableInfo.read(supportSQLiteDatabase, "schema_value");
                if (!infoSchemaValue.equals(existingSchemaValue)) {
                    return new RoomOpenHelper.ValidationResult(false, "schema_value(com.drabeza.faster.sdk.remoteconfigv2.data.entities.SchemaValue).\n Expected:\n" + infoSchemaValue + "\n Found:\n" + existingSchemaValue);
                }
                // Reached only when both tables match their expected layout.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "294ec1db73385fc7dd6df334657ee5fc", "e0c32dc9962074f462f1d7d248fae193")).build());
    }

    @Override // androidx.room.RoomDatabase
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the converter classes its implementation reports as required.
        HashMap typeConverters = new HashMap();
        typeConverters.put(ConfigDao.class, ConfigDao_Impl.getRequiredConverters());
        typeConverters.put(SettingsDao.class, SettingsDao_Impl.getRequiredConverters());
        return typeConverters;
    }
}
