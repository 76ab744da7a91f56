/*
 * Stores RenderingCache objects as encrypted JSON files named by their id, with no memory cache,
 * so every load reads and decrypts the file.
 */
package app.store3

import android.content.Context
import com.syvonix.lib.applet.db.entity.RenderingCache

class RenderingCacheStore(context: Context) : BaseFileStore<RenderingCache>(context) {


    override fun getKey(entity: RenderingCache): String {
        return entity.id
    }

    override fun deserialize(content: String): RenderingCache {
        return gson.fromJson(content, RenderingCache::class.java)
    }

    override fun getDirectory(): String {
        return "/renderingcache"
    }
}
