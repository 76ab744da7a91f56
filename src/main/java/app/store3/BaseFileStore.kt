/*
 * Persists objects as encrypted files under the app's private files directory, one file per key
 * inside a subdirectory that each subclass supplies. A write serializes the object to JSON,
 * encrypts it through the license service and overwrites the file. A read reverses those steps.
 * Subclasses supply the key, the directory and the parsing. Every public operation is synchronized
 * on the store instance, so reads and writes on one store do not interleave.
 */
package app.store3

import android.content.Context
import app.util.AppletStorageHelper
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.modules.common.gSon
import java.io.File

/**
 * 使用文件存储对象
 */
abstract class BaseFileStore<T>(private val context: Context) {

    companion object

    /**
     * Computed lazily, so the base directory is looked up on first file access rather than at
     * construction.
     */
    protected val root by lazy { "/${AppletStorageHelper.getBaseDir()}/store" }
    protected val gson = gSon

    private fun resolvePath(name: String): String {
        return "${getDirectory()}/$name"
    }

    abstract fun getDirectory(): String
    abstract fun getKey(entity: T): String

    /**
     * The result is relative to context.filesDir, so every store writes inside the app's private
     * storage.
     */
    protected fun fileFor(id: String): File {
        return File(context.filesDir, "$root/${resolvePath(id)}")
    }

    /**
     * Creates missing parent directories before creating the file, because createNewFile fails
     * when the parent does not exist.
     */
    protected fun ensureFile(file: File) {
        if (file.parentFile == null || !file.parentFile.exists()) {
            file.parentFile?.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    /**
     * Passes the text and its character count to the license service; the result is used as-is,
     * with no check.
     */
    @Synchronized
    protected fun decrypt(content: String): String {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService().decodeSMContent(content, content.length)
    }

    @Synchronized
    protected fun encrypt(content: String): String {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService().encodeSMContent(content, content.length)
    }

    open fun serialize(entity: T): String {
        return gson.toJson(entity)
    }

    abstract fun deserialize(content: String): T

    /**
     * Deletes entries through remove() one file name at a time, so a subclass override such as
     * cache eviction runs for each entry.
     */
    @Synchronized
    open fun clearAll() {
        val file = File(context.filesDir, "$root${getDirectory()}")
        if (!file.isDirectory) {
            return
        }

        file.listFiles()?.forEach {
            remove(it.name)
        }
    }

    @Synchronized
    open fun save(entity: T) {
        val file = fileFor(getKey(entity))
        ensureFile(file)
        file.writeText(encrypt(serialize(entity)))
    }

    @Synchronized
    open fun remove(id: String) {
        val file = fileFor(id)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Returns null for an empty id or a missing file. Exceptions from decryption or parsing
     * propagate to the caller.
     */
    @Synchronized
    open fun load(id: String): T? {
        if (id.isEmpty()) {
            return null
        }
        val file = fileFor(id)
        if (!file.exists()) {
            return null
        }
        val content = file.readText()
        val decrypted = decrypt(content)
        return deserialize(decrypted)
    }

    @Synchronized
    open fun loadAll(): List<T>? {
        val file = File(context.filesDir, "$root${getDirectory()}")
        if (!file.isDirectory) {
            return null
        }

        // Each file name is treated as an id and sent through load(), so subclass caching applies.
        // Entries whose load returns null are dropped.
        return file.listFiles()?.mapNotNull {
            load(it.name)
        }
    }

}
