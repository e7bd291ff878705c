package cleanup

import com.drabeza.faster.sdk.remoteconfigv2.data.database.RemoteConfigDatabase

/**
 * Removes the stored schemas that the server no longer sends.
 */
class CleaningConfigsUseCase(private val database: RemoteConfigDatabase) {
    /**
     * Deletes every row whose fetchedAt differs from the newest value. An empty table deletes
     * nothing.
     */
    fun execute() {
        database.configDao().deleteNotLatestFetch()
    }
}
