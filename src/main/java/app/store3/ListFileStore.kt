/*
 * Keeps a list of entities in one file named "data", with each entity encrypted separately on its
 * own line. Because records are line-based, appendEntity can add a record without rewriting the
 * file. The add and remove helpers each read the full list through getAll, change a copy, and
 * write it back with saveAll.
 */
package app.store3

import android.content.Context
import android.util.Log

abstract class ListFileStore<T>(context: Context) : BaseFileStore<List<T>>(context) {

    /**
     * getKey returns this name for any list, so saveAll always targets this one file.
     */
    private val fileName = "data"

    open fun saveAll(entity: List<T>) {
        val file = fileFor(getKey(entity))
        ensureFile(file)
        // Each record is encrypted on its own, and the trailing newline lets a later appendEntity
        // start on a fresh line.
        val content = entity.joinToString("\n") { encrypt(toJson(it)) }
        file.writeText("$content\n")
        Log.d("FileStore", "save ${file.absolutePath} ${content}")
    }

    abstract fun entityKey(entity: T): String

    override fun serialize(entity: List<T>): String {
        return entity.joinToString("\n") { gson.toJson(it) }
    }

    open fun toJson(entity: T): String {
        return gson.toJson(entity)
    }

    /**
     * Splits plain, already decrypted text on newlines and skips empty lines. loadList decrypts
     * line by line instead.
     */
    override fun deserialize(content: String): List<T> {
        val list = content.split("\n").filter { it.isNotEmpty() }
        return list.mapNotNull { parseEntity(it) }
    }

    abstract fun parseEntity(content: String): T

    open fun clear() {
        remove(fileName)
    }

    open fun getAll(): List<T>? {
        return loadList(fileName)
    }

    /**
     * The new entity replaces any entry with the same key and moves to the end. For example, keys
     * [a, b, c] plus a new b give [a, c, b].
     */
    fun add(entity: T) {
        val oldList = getAll() ?: emptyList()
        val set = oldList.toMutableList()
        set.removeAll { entityKey(it) == entityKey(entity) }
        set.add(entity)
        saveAll(set)
    }

    fun removeWhere(predicate: (T) -> Boolean) {
        val oldList = getAll() ?: emptyList()
        val set = oldList.toMutableList()
        set.removeAll(predicate)
        saveAll(set)
    }

    fun removeById(id: String) {
        val oldList = getAll() ?: emptyList()
        val set = oldList.toMutableList()
        set.removeAll { entityKey(it) == id }
        saveAll(set)
    }

    fun removeAll(entity: List<T>) {
        val oldList = getAll() ?: emptyList()
        val set = oldList.toMutableList()
        // Compares keys rather than object equality, so an entity that differs in other fields
        // still removes the stored entry.
        set.removeAll { item -> entity.map { entityKey(it) }.contains(entityKey(item)) }
        saveAll(set)
    }

    override fun getKey(entity: List<T>): String {
        return fileName
    }

    /**
     * Blank lines are skipped before decryption. A file that exists but is empty yields an empty
     * list, while a missing file yields null.
     */
    open fun loadList(id: String): List<T>? {
        val file = fileFor(id)
        if (!file.exists()) {
            return null
        }
        val content = file.readLines().filter { it.isNotBlank() }
        return content.mapNotNull {
            val decrypted = decrypt(it)
            parseEntity(decrypted)
        }
    }

    open fun appendEntity(entity: T) {
        val file = fileFor(fileName)
        ensureFile(file)
        val content = gson.toJson(entity)
        val encrypt = encrypt(content)
        file.appendText("${encrypt}\n")
    }
}
