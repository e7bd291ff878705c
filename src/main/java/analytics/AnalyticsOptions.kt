package analytics

/**
 * Features of the analytics SDK that the host app turns on or off.
 *
 * @property isSessionTrackingEnabled keeps sessions open while the app is in the background.
 * @property isCloudIdBackupEnabled keeps the cloud id in backup storage too.
 */
data class AnalyticsOptions(
    val requireManifestTrackAppProviderQueries: Boolean = false,
    val isSessionTrackingEnabled: Boolean = false,
    val isCloudIdBackupEnabled: Boolean = false,
)
