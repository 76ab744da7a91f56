/*
 * Adds a per-key memory cache in front of BaseFileStore. Saves fill the cache only when caching is
 * on. Removals and clearAll always evict. Loads check the cache first and fall back to disk on a
 * miss.
 */
package app.store3

import android.content.Context
import java.util.Collections
import java.util.HashMap

/**
 * 使用文件存储对象
 */
abstract class MapCachedStore<T>(context: Context, private val useCache: Boolean = true) : BaseFileStore<T>(context) {

    /**
     * Keyed by getKey for saves and by the requested id for loads, so both keys must match for a
     * save to serve a later load.
     */
    private val cache = Collections.synchronizedMap(HashMap<String, T>())

    @Synchronized
    override fun clearAll() {
        cache.clear()
        super.clearAll()
    }

    @Synchronized
    override fun save(entity: T) {
        if (useCache) {
            cache[getKey(entity)] = entity
        }
        super.save(entity)
    }

    @Synchronized
    override fun remove(id: String) {
        cache.remove(id)
        super.remove(id)
    }

    @Synchronized
    override fun load(id: String): T? {
        if (!useCache) {
            return super.load(id)
        }
        var entity = cache[id]
        if (entity == null) {
            // A missing file returns null without adding an entry, so the next call checks disk
            // again.
            entity = super.load(id) ?: return null
            cache[id] = entity
        }
        return entity
    }

    @Synchronized
    fun loadCached(id: String, refresh: Boolean): T? {
        return if (refresh) {
            val entity = super.load(id)
            if (entity != null) {
                cache[id] = entity
            }
            entity
        } else {
            load(id)
        }
    }

}
