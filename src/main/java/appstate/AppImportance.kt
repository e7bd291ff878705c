/*
 * Lists three importance levels an app can have, UNDEFINED among them.
 */
package appstate

enum class AppImportance {
    UNDEFINED,
    BACKGROUND,
    FOREGROUND
}
