/*
 * Maps a store name to its DataStore file; for example, "settings" becomes
 * "settings.preferences_pb".
 */
package app.datastore

import android.content.Context
import androidx.datastore.dataStoreFile

internal fun Context.preferencesFile(name: String) = dataStoreFile("$name.preferences_pb")
