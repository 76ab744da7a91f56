package v7

import com.google.gson.JsonParser

/**
 * Signs store API queries from the store config JSON that each call sends in its
 * fin-applet-store-config-json header: its sdkSecret and cryptType go to
 * [app.util.RequestSigner], which joins the "k=v" pairs in the order given.
 */
object RequestSigner {

    fun sign(configJson: String, vararg pairs: String): String {
        val config = JsonParser.parseString(configJson).asJsonObject
        val secret = config.get("sdkSecret")?.takeUnless { it.isJsonNull }?.asString ?: ""
        val cryptType = config.get("cryptType")?.takeUnless { it.isJsonNull }?.asString
        return app.util.RequestSigner.sign(secret, cryptType, *pairs)
    }
}
