/*
 * Supplies a default WorkManager configuration that sets the minimum logging level to Log.ERROR.
 */
package logging

import android.util.Log
import androidx.work.Configuration

interface LoggingConfiguration : Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = run {
        Configuration.Builder()
            .setMinimumLoggingLevel(Log.ERROR)
            .build()
    }
}
