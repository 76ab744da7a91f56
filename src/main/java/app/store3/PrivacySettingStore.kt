/*
 * Stores one PrivacySetting per applet as an encrypted JSON file named by appId, with memory
 * caching on by default.
 */
package app.store3

import android.content.Context
import com.syvonix.lib.applet.rest.model.PrivacySetting

class PrivacySettingStore(context: Context) : MapCachedStore<PrivacySetting>(context) {

    override fun getKey(entity: PrivacySetting): String {
        return entity.appId
    }

    override fun deserialize(content: String): PrivacySetting {
        return gson.fromJson(content, PrivacySetting::class.java)
    }

    override fun getDirectory(): String {
        return "/privacysetting"
    }
}
