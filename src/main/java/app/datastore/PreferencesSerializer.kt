/*
 * Parses a serialized preference map from a stream. Only InvalidProtocolBufferException is
 * wrapped, as a CorruptionException that keeps the original as its cause. Other exceptions thrown
 * while reading the stream propagate unchanged.
 */
package app.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.PreferencesProto
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import java.io.InputStream

class PreferencesSerializer {
  companion object {
    @Throws(CorruptionException::class)
    fun readFrom(input: InputStream): PreferencesProto.PreferenceMap {
      try {
        return PreferencesProto.PreferenceMap.parseFrom(input)
      } catch (exception: InvalidProtocolBufferException) {
        throw CorruptionException("Unable to parse preferences proto.", exception)
      }
    }
  }
}
