/*
 * Stores each FinApplet as its own encrypted JSON file under the applet directory, named by the
 * applet id, with in-memory caching switched on or off by the constructor flag.
 */
package app.store3

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

class AppletStore(context: Context, useCache: Boolean) : MapCachedStore<FinApplet>(context, useCache){

    override fun getKey(entity: FinApplet): String {
        return entity.id
    }

    override fun deserialize(content: String): FinApplet {
        return gson.fromJson(content, FinApplet::class.java)
    }

    override fun getDirectory(): String {
        return "/applet"
    }
}
