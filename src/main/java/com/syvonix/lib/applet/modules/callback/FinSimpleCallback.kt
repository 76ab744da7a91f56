package com.syvonix.lib.applet.modules.callback

import com.syvonix.lib.applet.interfaces.FinCallback

/**
 * A FinCallback that only needs onSuccess; progress is ignored, errors too unless overridden.
 */
abstract class FinSimpleCallback<T> : FinCallback<T> {

    override fun onProgress(status: Int, info: String?) {
    }

    override fun onError(code: Int, error: String?) {
    }
}
