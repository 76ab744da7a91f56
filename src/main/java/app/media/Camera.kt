package app.media

import android.content.Context
import android.view.View
import app.camera3.Camera1View
import app.display.dip
import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/** The built-in "camera" native view: a preview of the back camera (else the front), closed on hide. */
class Camera : INativeView, ICamera {

    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View =
        Camera1View(context).apply {
            val ids = getSupportedCameraIds()
            openCamera(if (ids.back >= 0) ids.back else ids.front, context.dip(params.style!!.width!!), "off") {}
        }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
    }

    override fun onDestroyView(context: Context, viewId: String, view: View) = (view as Camera1View).close()

    /** It takes no tasks. */
    override fun onInvokeNativeViewTask(context: Context, params: InvokeNativeViewTaskParams, view: View,
                                        callback: INativeView.ICallback) = callback.onFail(emptyMap())
}
