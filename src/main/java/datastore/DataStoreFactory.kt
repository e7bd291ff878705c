package datastore

import handlers.CorruptionHandler
import handlers.NoOpCorruptionHandler
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal object DataStoreFactory {

    /**
     * Every call builds a new store; the migrations run as one init task before the first read or
     * write.
     */
    fun <T> create(
        serializer: Serializer<T>,
        corruptionHandler: CorruptionHandler<T>? = null,
        migrations: List<DataMigration<T>> = listOf(),
        scope: CoroutineScope,
        produceFile: () -> File
    ) : DataStore<T> {

        // The given corruption handler is not used; a no-op handler is always installed.
        return DataStoreImpl(
            serializer = serializer,
            corruptionHandler = NoOpCorruptionHandler<T>(),
            produceFile = produceFile,
            initTasksList = listOf(DataMigrationInitializer.getInitializer(migrations)),
            scope = scope
        )
    }
}
