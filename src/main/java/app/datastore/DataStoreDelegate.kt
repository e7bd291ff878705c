/*
 * Builds a read-only property delegate that creates a Preferences DataStore for a Context. By
 * default there is no corruption handler and no migrations, and the scope runs on IO with a
 * SupervisorJob, so one failed child does not cancel its siblings.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

fun preferenceDataStore(
  name: String,
  corruptionHandler: ReplaceFileCorruptionHandler<Preferences>? = null,
  produceMigrations: (Context) -> List<DataMigration<Preferences>> = { listOf() },
  scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
): ReadOnlyProperty<Context, DataStore<Preferences>> {
  return PreferenceDataStoreDelegate(name, corruptionHandler, produceMigrations, scope)
}
