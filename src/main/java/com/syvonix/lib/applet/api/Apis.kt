package com.syvonix.lib.applet.api

import app.domain.DomainCheckResult
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/** An API answer whose errMsg is "event:ok". */
fun apiOk(event: String?): JSONObject = JSONObject().put("errMsg", "$event:ok")

/** An API answer whose errMsg is "event:fail", followed by [message] when there is one. */
fun apiFail(event: String?, message: String = ""): JSONObject =
    JSONObject().put("errMsg", if (message.isEmpty()) "$event:fail" else "$event:fail $message")

fun apiOkString(event: String?): String = apiOk(event).toString()

fun apiFailString(event: String?, message: String = ""): String = apiFail(event, message).toString()

/** Fails the call because the user refused the applet scope. */
@JvmName("authDenyCallback")
fun ICallback?.authDeny(event: String?) = this?.onFail(apiFail(event, "auth deny"))

/** Fails the call because the system refused [permissions]. */
@JvmName("unauthorizedCallback")
fun ICallback?.unauthorized(event: String?, permissions: Array<String>) =
    this?.onFail(apiFail(event, "unauthorized " + permissions.joinToString()))

/** Fails the call because the host app does not declare a permission it needs. */
@JvmName("disableAuthorizedCallback")
fun ICallback?.disableAuthorized(event: String?) = this?.onFail(apiFail(event, "unauthorized disableauthorized"))

fun authDeny(callback: ICallback?, event: String?) = callback.authDeny(event)

fun unauthorized(callback: ICallback?, event: String?, permissions: Array<String>) = callback.unauthorized(event, permissions)

fun disableAuthorized(callback: ICallback?, event: String?) = callback.disableAuthorized(event)

/** Fails [callback] with [message]: a whole "x:fail …" errMsg, or the text the bridge puts after "event:fail ". */
fun fail(callback: ICallback, message: String) = callback.onFail(JSONObject().put("errMsg", message))

@JvmName("failCallback")
fun ICallback.fail(message: String) = fail(this, message)

/** Fails the call because its url is refused by the domain checker, with the checker's reason. */
fun illegalDomain(callback: ICallback, event: String, result: DomainCheckResult) = callback.onFail(
    apiFail(event, if (result.isIllegalInBlacklist()) "url in blacklist" else "url not in domain list")
)

@JvmName("illegalDomainCallback")
fun ICallback.illegalDomain(event: String, result: DomainCheckResult) = illegalDomain(this, event, result)

/** Fails the call because [url] may not be reached at all; the errMsg names it. */
fun illegalDomain(callback: ICallback, url: String) = fail(callback, "illegal domain $url")

/** Fails the call because the url's host could not be resolved; [message] leads the errMsg. */
fun unknownHost(callback: ICallback, message: String) = fail(callback, "$message unknown host")

@JvmName("unknownHostCallback")
fun ICallback.unknownHost(message: String) = unknownHost(this, message)

/** Fails a request that asked for the cellular network when none can be had. */
fun ICallback.forceCellularNetworkError() = onFail(apiFail("request", "force cellular network error"))
