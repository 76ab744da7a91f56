package com.syvonix.lib.applet.model

import org.json.JSONException
import org.json.JSONObject

/**
 * A call of the service JS into the SDK: the API [name], its parameters as JSON text and, for an
 * asynchronous call, the id of the JS callback to answer.
 */
class Event @JvmOverloads constructor(
    val name: String?,
    val params: String?,
    val callbackId: String? = null
) {

    /** [params] parsed; an empty object when they are missing or not a JSON object. */
    val param: JSONObject by lazy {
        if (params.isNullOrEmpty()) {
            JSONObject()
        } else {
            try {
                JSONObject(params)
            } catch (e: JSONException) {
                JSONObject()
            }
        }
    }

    override fun toString(): String = "Event(name=$name, params=$params, callbackId=$callbackId)"
}
