/*
 * Turns an applet load failure, given as code, two texts and a flag, into an Error that is
 * reported to the app manager when one exists and then shown in the type info screen.
 */
package app.store2

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import kotlin.jvm.internal.Ref

/**
 * 小程序加载失败错误处理
 */
internal class AppletLoadErrorHandler(
    private val appletId: Ref.ObjectRef<*>,
    private val context: Context
) : (Int, String, String, Boolean) -> Unit {

    override fun invoke(p1: Int, p2: String, p3: String, p4: Boolean) {
        // The third text is kept only when the flag is true; otherwise the Error gets an empty
        // one.
        val error = if (p4) Error(p1, p2, p3) else Error(p1, p2, "")
        FinAppClient.finAppManager?.onAppletLoadFail(appletId.element as String, p1, error.message)
        FinAppletTypeInfoActivity.start(context, error)
    }
}
