/*
 * Adds a single in-memory copy of the stored list on top of ListFileStore. Writes through saveAll
 * refresh the copy. Removals and appends clear it, so the next loadList reads from disk.
 */
package app.store3

import android.content.Context

abstract class CachedListStore<T>(
    context: Context,
    private val useCache: Boolean = true
) : ListFileStore<T>(context) {

    /**
     * Holds one list no matter which id was loaded. The stores in this package always read and
     * write the same "data" file.
     */
    private var cachedList: List<T>? = null

    override fun remove(id: String) {
         cachedList = null
        super.remove(id)
    }

    override fun appendEntity(entity: T) {
        // The cache is dropped so the next read sees the appended record.
        cachedList = null
        super.appendEntity(entity)
    }

    override fun load(id: String): List<T>? {
        return loadList(id)
    }

    /**
     * The cache takes the caller's list as it is, so later changes to that list show up in reads.
     */
    override fun saveAll(entity: List<T>) {
        if (useCache) {
            cachedList = entity
        }
        super.saveAll(entity)
    }

    /**
     * On a miss, the disk result is cached, including null when the file does not exist, so a
     * missing file is read again on each call.
     */
    override fun loadList(id: String): List<T>? {
        return if (useCache) {
            var list = cachedList
            if (list == null) {
                list = super.loadList(id)
                cachedList = list
            }
            list
        } else {
            super.loadList(id)
        }
    }

}
