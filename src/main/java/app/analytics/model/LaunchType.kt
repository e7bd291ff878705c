/*
 * Names the three kinds of app launch: install, reinstall or plain open.
 */
package app.analytics.model

enum class LaunchType {
    INSTALL,
    REINSTALL,
    OPEN
}
