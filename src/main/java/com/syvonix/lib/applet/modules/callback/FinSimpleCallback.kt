package com.syvonix.lib.applet.modules.callback

import com.syvonix.lib.applet.interfaces.FinCallback

/**
 * A FinCallback that only needs onSuccess and onError; progress is ignored.
 */
abstract class FinSimpleCallback<T> : FinCallback<T> {

    override fun onProgress(status: Int, info: String?) {
    }
}
