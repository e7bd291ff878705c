package adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * A request header, name and value, as a two-element JSON array.
 */
class PairAdapter {
    @ToJson
    fun toJson(pair: Pair<String, String>): List<String> = listOf(pair.first, pair.second)

    /**
     * An array with fewer than two elements throws, and extra elements are ignored.
     */
    @FromJson
    fun fromJson(list: List<String>): Pair<String, String> = list[0] to list[1]
}
