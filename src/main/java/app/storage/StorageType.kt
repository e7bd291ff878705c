/*
 * Names the storage backends that StorageProvider.getStorage chooses between.
 */
package app.storage

enum class StorageType {
    INTERNAL,
    SHARED,
    EXTERNAL,
    BACKUP,
}
