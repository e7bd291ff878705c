/*
 * A Moshi adapter that reads and writes a UUID as its standard string form.
 */
package adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.UUID

class UuidAdapter {
    @FromJson
    fun fromJson(uuid: String): UUID = UUID.fromString(uuid)

    @ToJson
    fun toJson(uuid: UUID): String = uuid.toString()
}
