/*
 * Records applet usage per user as an encrypted line-per-record list. Recording usage for the same
 * applet and user again replaces the earlier record and moves it to the end.
 */
package app.store3

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet

class UsedAppletStore(context: Context, useCache: Boolean) : CachedListStore<UsedApplet>(context, useCache){

    /**
     * Joins id and userId with no separator. A null userId adds nothing, so id "x1" with userId
     * "u" gives "x1u".
     */
    override fun entityKey(entity: UsedApplet): String {
        return "${entity.id}${entity.userId ?: ""}"
    }

    fun recordUsage(applet: FinApplet, userId: String) {
        with(applet) {
            add(UsedApplet(id, timeLastUsed, numberUsed, userId))
        }
    }

    override fun parseEntity(content: String): UsedApplet {
        return gson.fromJson(content, UsedApplet::class.java)
    }

    override fun getDirectory(): String {
        return "/usedapplet"
    }
}
