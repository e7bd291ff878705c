/*
 * Builds the DataStore implementation from a serializer, an optional corruption handler,
 * migrations, a coroutine scope and a file supplier; when no corruption handler is given, a no-op
 * one is used.
 */
package datastore

import handlers.CorruptionHandler
import handlers.NoOpCorruptionHandler
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal object DataStoreFactory {

    /**
     * The migrations are wrapped by DataMigrationInitializer into one task, so the init task list
     * always has exactly one entry, even for an empty migration list.
     */
    fun <T> create(
        serializer: Serializer<T>,
        corruptionHandler: CorruptionHandler<T>? = null,
        migrations: List<DataMigration<T>> = listOf(),
        scope: CoroutineScope,
        produceFile: () -> File
    ) : DataStore<T> {

        // Without a given corruption handler a no-op one is installed.
        return DataStoreImpl(
            serializer = serializer,
            corruptionHandler = corruptionHandler ?: NoOpCorruptionHandler<T>(),
            produceFile = produceFile,
            initTasksList = listOf(DataMigrationInitializer.getInitializer(migrations)),
            scope = scope
        )
    }
}
