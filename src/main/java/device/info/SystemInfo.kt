/*
 * Answers small system questions from the Context or JVM defaults: granted permissions, the
 * account-modification user restriction, the default locale as a tag and the current time zone
 * offset. The account restriction reads false when unset and needs API 18 for getUserRestrictions.
 * The locale tag joins language and country with a hyphen, as in en-US, or en- when the country is
 * empty. The offset is formatted from the current instant, so it reflects any daylight saving in
 * effect now.
 */
package device.info

import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * checkSelfPermission exists from API 23, so older releases fall back to
 * checkCallingOrSelfPermission.
 */
internal fun Context.hasPermission(permission: String): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    } else {
        checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

// -----------------------------------------------------------------------------------------
// ACCOUNT MODIFICATION
// -----------------------------------------------------------------------------------------

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
internal fun Context.isAccountModificationBlocked(): Boolean =
    (getSystemService(Context.USER_SERVICE) as UserManager)
        .userRestrictions
        .getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false)

// -----------------------------------------------------------------------------------------
// LOCALE
// -----------------------------------------------------------------------------------------

internal fun getLocaleTag(): String = "${getDefaultLocale().language}-${getDefaultLocale().country}"

// -----------------------------------------------------------------------------------------
// LOCALE
// -----------------------------------------------------------------------------------------

private fun getDefaultLocale(): Locale = Locale.getDefault()

// -----------------------------------------------------------------------------------------
// TIME ZONE
// -----------------------------------------------------------------------------------------

internal fun getTimeZoneOffset(): String =
    SimpleDateFormat("ZZZZ", Locale.getDefault()).format(System.currentTimeMillis())
