/*
 * Moshi adapter methods that read a Number from text and write it back as text.
 */
package com.drabeza.faster.sdk.remoteconfigv2.domain.model.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class NumberJsonAdapter {
  @FromJson
  fun fromJson(numberString: String): Number {
    return runCatching { numberString.toLong() }.getOrElse {
      numberString.toDouble()
    }
  }

  @ToJson
  fun toJson(number: Number): String {
    return number.toString()
  }
}
