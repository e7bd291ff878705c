/*
 * Creates one Preferences DataStore per delegate instance on first property access and returns
 * that same store afterwards. Readers first take a volatile fast path, then re-check under a lock,
 * so threads racing on first access build the store only once.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope

class PreferenceDataStoreDelegate(
  private val name: String,
  private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
  private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
  private val scope: CoroutineScope,
) : ReadOnlyProperty<Context, DataStore<Preferences>> {

  /**
   * Volatile so a thread on the unlocked fast path sees the store that another thread assigned
   * inside the lock.
   */
  @Volatile
  private var dataStore: DataStore<Preferences>? = null
  private val lock = Any()

  override fun getValue(
    thisRef: Context,
    property: KProperty<*>
  ): DataStore<Preferences> {
    return dataStore ?: synchronized(lock) {
      if (dataStore == null) {
        // The file lambda and the migrations receive the application context rather than thisRef,
        // so the store never captures the calling Context.
        val applicationContext = thisRef.applicationContext
        dataStore =
          PreferenceDataStoreFactory.create(
            produceFile = {
              applicationContext.preferencesFile(name)
            },
            corruptionHandler = corruptionHandler,
            migrations = produceMigrations(applicationContext),
            scope = scope
          )
      }
      // Non-null here because the branch above either found a store or just assigned one while
      // holding the lock.
      dataStore!!
    }
  }
}
