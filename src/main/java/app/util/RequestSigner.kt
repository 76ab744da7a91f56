package app.util

import com.google.gson.JsonParser
import org.bouncycastle.crypto.digests.MD5Digest
import org.bouncycastle.crypto.digests.SM3Digest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Signs store requests. The "k=v" pairs are joined with "&" in the order given (callers list them
 * by ascending key) and keyed with the SDK secret: HMAC-SM3 when the crypt type is "SM", HMAC-MD5
 * otherwise. The result is lower-case hex.
 */
object RequestSigner {

    fun sign(secret: String, cryptType: String?, vararg pairs: String): String {
        val content = pairs.joinToString("&").toByteArray(Charsets.UTF_8)
        val mac = HMac(if (cryptType == "SM") SM3Digest() else MD5Digest())
        mac.init(KeyParameter(secret.toByteArray(Charsets.UTF_8)))
        mac.update(content, 0, content.size)
        val digest = ByteArray(mac.macSize).also { mac.doFinal(it, 0) }
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Signs from the store config JSON that each store call sends in its
     * fin-applet-store-config-json header: its sdkSecret and cryptType.
     */
    fun signWithConfig(configJson: String, vararg pairs: String): String {
        val config = JsonParser.parseString(configJson).asJsonObject
        val secret = config.get("sdkSecret")?.takeUnless { it.isJsonNull }?.asString ?: ""
        val cryptType = config.get("cryptType")?.takeUnless { it.isJsonNull }?.asString
        return sign(secret, cryptType, *pairs)
    }
}
