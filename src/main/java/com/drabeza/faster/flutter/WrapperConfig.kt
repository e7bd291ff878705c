/*
 * Serializable value holder with text, integer and flag fields, all defaulted.
 */
package com.drabeza.faster.flutter

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class WrapperConfig(val text: String = "", val value: Int = 0, val enabled: Boolean = false): Serializable
