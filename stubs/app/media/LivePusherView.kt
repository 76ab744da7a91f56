// Stand-in: live streaming is a device and stream SDK no registry serves; a plain view, no stream.
package app.media

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

class LivePusherView : INativeView, ILivePusher {
    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel) = View(context)
    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {}
    override fun onDestroyView(context: Context, viewId: String, view: View) {}
    override fun onInvokeNativeViewTask(context: Context, params: InvokeNativeViewTaskParams, view: View,
                                        callback: INativeView.ICallback) = callback.onFail(emptyMap())
}
