package com.syvonix.lib.applet.rest.model

import app.util.RequestSigner
import com.google.gson.Gson
import java.util.UUID

/**
 * Base of the signed request bodies sent to the store server. Gson writes sign, timestamp and uuid
 * into the body together with the subclass's own fields, so generateSign must run before the body
 * is serialized.
 */
open class BaseReq {

    var sign: String = ""

    /** Seconds, like the timestamp query of the signed GET calls. */
    var timestamp: Long = System.currentTimeMillis() / 1000

    var uuid: String = UUID.randomUUID().toString()

    /**
     * Signs timestamp and uuid. Subclasses that carry fields of their own add them as further
     * "k=v" pairs, listed by ascending key.
     */
    open fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = RequestSigner.sign(sdkSecret, encryptionType, "timestamp=$timestamp", "uuid=$uuid")
    }

    /** The JSON text of a list or object field, as it is signed by the V2 signatures. */
    protected fun jsonOf(value: Any?): String = gson.toJson(value)

    private companion object {
        val gson = Gson()
    }
}
