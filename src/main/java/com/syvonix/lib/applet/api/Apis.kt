package com.syvonix.lib.applet.api

import org.json.JSONObject

/** An API answer whose errMsg is "event:ok". */
fun apiOk(event: String?): JSONObject = JSONObject().put("errMsg", "$event:ok")

/** An API answer whose errMsg is "event:fail", followed by [message] when there is one. */
fun apiFail(event: String?, message: String = ""): JSONObject =
    JSONObject().put("errMsg", if (message.isEmpty()) "$event:fail" else "$event:fail $message")

fun apiOkString(event: String?): String = apiOk(event).toString()

fun apiFailString(event: String?, message: String = ""): String = apiFail(event, message).toString()
