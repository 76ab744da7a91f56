package com.syvonix.lib.applet.rest.model

import android.content.Context
import app.ids.StringIds

/**
 * An error from the store server, read from an error body such as
 * `{"errcode":"…","error":"…"}`, or built locally for a failure the client found itself.
 */
class ApiError(
    val errcode: String = "",
    val error: String = ""
) {

    /** The HTTP status of the reply the error came from; 0 when it came from no reply. */
    var httpStatusCode: Int = 0

    /** A title chosen by the client; null lets [getErrorTitle] use the general one. */
    var title: String? = null

    fun getErrorTitle(context: Context): String {
        return title?.takeIf { it.isNotBlank() } ?: context.getString(StringIds.appletLoadFailedTitle)
    }

    /**
     * The server's message. A blank one is replaced by the general service error, with the HTTP
     * status appended when there was one, e.g. "…(502)".
     */
    fun getErrorMsg(context: Context): String {
        if (error.isNotBlank()) {
            return error
        }
        val message = context.getString(StringIds.serviceError)
        return if (httpStatusCode > 0) "$message($httpStatusCode)" else message
    }

    override fun toString(): String {
        return "ApiError(errcode='$errcode', error='$error', httpStatusCode=$httpStatusCode)"
    }

    companion object {

        /** A client-side error whose message is also its title, e.g. a network failure. */
        @JvmStatic
        fun withError(error: String): ApiError {
            return ApiError("", error).apply { title = error }
        }
    }
}
