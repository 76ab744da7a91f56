/*
 * Keeps the DomainCrt entries for one organId as a list of encrypted lines. An added entry
 * replaces any earlier entry with the same domain.
 */
package app.store3

import android.content.Context
import com.syvonix.lib.applet.db.entity.DomainCrt

class DomainCrtStore(context: Context, private val organId: String) :
    CachedListStore<DomainCrt>(context) {


    override fun entityKey(entity: DomainCrt): String {
        return entity.domain
    }

    override fun parseEntity(content: String): DomainCrt {
        return gson.fromJson(content, DomainCrt::class.java)
    }

    override fun getDirectory(): String {
        return "/domaincrt/$organId"
    }
}
