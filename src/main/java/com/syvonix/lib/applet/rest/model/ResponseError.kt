@file:JvmName("ResponseErrors")

package com.syvonix.lib.applet.rest.model

import com.google.gson.Gson
import com.google.gson.JsonParseException

private val gson = Gson()

/**
 * Reads a store server error body (`{"errcode":"…","error":"…"}`). Returns null for a null or
 * blank body and for text that is not such a JSON object.
 */
fun getResponseError(body: String?): ApiError? {
    if (body.isNullOrBlank()) {
        return null
    }
    return try {
        gson.fromJson(body, ApiError::class.java)
    } catch (e: JsonParseException) {
        null
    }
}

/** The same as [getResponseError], called on the body text. */
@JvmName("responseErrorOf")
fun String?.getResponseError(): ApiError? = getResponseError(this)
