package example

import app.ids.StringIds
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The start of the program: Robolectric, as the host, creates [HostApp], which initialises the
 * SDK; the host then starts an applet by id and prints what comes back to it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class StartAppletExample {

    @Test
    fun hostStartsAnApplet() {
        val app = RuntimeEnvironment.getApplication()
        var result = ""
        FinAppClient.appletApiManager.startApplet(app, IFinAppletRequest.fromAppId("demo-applet"), object : FinCallback<String> {
            override fun onSuccess(result0: String?) {
                result = "success $result0"
            }

            override fun onError(code: Int, error: String?) {
                result = "error $code: $error"
            }

            override fun onProgress(status: Int, info: String?) {
            }
        })
        println("host: startApplet(demo-applet) -> $result")
        assertEquals("error 10000: " + app.getString(StringIds.invalidLicense), result)
    }
}
