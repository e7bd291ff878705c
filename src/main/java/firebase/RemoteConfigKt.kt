/*
 * Exposes App.getInstance() as an app property on AppAccess.
 */
package firebase

val AppAccess.app: App
    get() = App.getInstance()
