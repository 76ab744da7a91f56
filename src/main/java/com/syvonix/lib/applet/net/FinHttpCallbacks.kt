package com.syvonix.lib.applet.net

import java.io.IOException

/** Told when a FinHttpManager request fails to reach the server. */
fun interface FinHttpFailureCallback {
    fun onFailure(e: IOException)
}

/** Given the reply of a FinHttpManager request. */
fun interface FinHttpResponseCallback {
    fun onResponse(response: FinHttpResponse)
}
