package app.util

/**
 * [AppletStorageHelper] under the name some callers use.
 */
typealias StorageUtil = AppletStorageHelper
