package com.syvonix.lib.applet.rest.model

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The payload of a reply asked for with encryptServerData: Base64 of AES-128 (ECB, PKCS#5)
 * ciphertext, keyed with the MD5 of the SDK secret. The plain text is the JSON object
 * `{"uuid": …, "data": …}`, where uuid echoes the uuid of the request.
 */
class EncryptInfo<T>(
    val encryptData: String? = null
) {

    /** The decrypted payload; [uuid] ties it to the request that asked for it. */
    class Content<T>(
        val uuid: String? = null,
        val data: T? = null
    )

    /**
     * Decrypts and parses the payload. A payload that cannot be decrypted or parsed gives an empty
     * [Content], whose null uuid matches no request.
     */
    fun decryptInfo(sdkSecret: String, clazz: Class<T>): Content<T> {
        val cipherText = encryptData
        if (cipherText.isNullOrBlank()) {
            return Content()
        }
        return try {
            val key = MessageDigest.getInstance("MD5").digest(sdkSecret.toByteArray(Charsets.UTF_8))
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
            val plain = String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), Charsets.UTF_8)
            val type = TypeToken.getParameterized(Content::class.java, clazz).type
            gson.fromJson<Content<T>>(plain, type) ?: Content()
        } catch (e: GeneralSecurityException) {
            Content()
        } catch (e: IllegalArgumentException) {
            Content()
        } catch (e: JsonParseException) {
            Content()
        }
    }

    private companion object {
        val gson = Gson()
    }
}
