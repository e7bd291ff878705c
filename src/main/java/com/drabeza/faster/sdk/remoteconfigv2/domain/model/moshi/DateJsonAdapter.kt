/*
 * Moshi adapter methods that convert between Date and text using the shared DateFormat pattern, in
 * both directions.
 */
package com.drabeza.faster.sdk.remoteconfigv2.domain.model.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.text.ParseException
import java.util.Date
import sdk.shared.core.common.util.DateFormat

object DateJsonAdapter {
  @FromJson
  @Throws(ParseException::class)
  fun fromJson(dateString: String): Date {
    // Throws ParseException when the text doesn't match the pattern.
    return DateFormat.formatter().parse(dateString)
  }

  @ToJson
  fun toJson(date: Date): String {
    return DateFormat.formatter().format(date)
  }
}
