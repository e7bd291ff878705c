/*
 * Contract for setting the user id and the analytics instance.
 */
package settings

import analytics.FasterAnalytics

interface SettingsUseCase {
    fun setUserId(userId: String)
    fun setAnalytics(fasterAnalytics: FasterAnalytics)
}
