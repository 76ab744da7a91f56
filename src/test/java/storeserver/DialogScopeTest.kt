package storeserver

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.ids.ViewIds
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean.Status.ALLOW
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean.Status.DISALLOW
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import storeserver.AppletRun.idleUntil
import storeserver.AppletRun.launch
import java.lang.reflect.Proxy

/** Modal and action-sheet dialogs, the scope dialog and its stored choice, and a button's open type. */
class DialogScopeTest : AppletTest() {

    private lateinit var service: android.webkit.WebView
    private lateinit var bridge: IBridge

    /** Calls [api] and returns what comes back for callback [id]. */
    private fun call(api: String, json: String, id: Int, tap: (() -> Unit)? = null): String {
        val before = ShadowDialog.getLatestDialog()
        bridge.invoke(api, json, "$id")
        if (tap != null) {
            idleUntil { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
            assertTrue(dialog() !== before)
            tap()
        }
        idleUntil { shadowOf(service).lastEvaluatedJavascript.orEmpty().contains("invokeCallbackHandler($id,") }
        return shadowOf(service).lastEvaluatedJavascript.substringAfter("invokeCallbackHandler($id,").dropLast(1)
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun tap(id: Int) = dialog().findViewById<Button>(id)!!.performClick()

    @Test
    fun dialogsAnswerTheTappedChoice() {
        val activity = launch("demo-applet")
        AppletRun.startService(activity).let { service = it.first; bridge = it.second }

        val modal = "{\"title\":\"T\",\"content\":\"C\"}"
        val confirmed = JSONObject(call("showModal", modal, 1) {
            (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        })
        assertEquals(listOf(true, false), listOf(confirmed.getBoolean("confirm"), confirmed.getBoolean("cancel")))
        val cancelled = JSONObject(call("showModal", modal, 2) {
            (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        })
        assertEquals(listOf(false, true), listOf(cancelled.getBoolean("confirm"), cancelled.getBoolean("cancel")))

        // An empty entry keeps its place: "c" is index 2, and the last row is the cancel entry.
        val sheet = "{\"itemList\":[\"a\",\"\",\"c\"]}"
        val tapped = call("showActionSheet", sheet, 3) { row(1).performClick() }
        println("sheet: $tapped")
        assertEquals(2, JSONObject(tapped).getInt("tapIndex"))
        val cancel = call("showActionSheet", sheet, 4) { row(2).performClick() }
        println("sheet: $cancel")
        assertTrue(cancel.contains("cancel"))
    }

    private fun row(index: Int) =
        ((dialog() as BottomSheet).findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(index)

    @Test
    fun scopesAreAskedOnceAndThePhoneNumberReachesTheHost() {
        val activity = launch("demo-applet")
        AppletRun.startService(activity).let { service = it.first; bridge = it.second }

        // takePhoto asks for scope.camera; Deny is stored, so the next call is refused without a dialog.
        val photo = "{\"cname\":\"takePhoto\"}"
        val denied = call("cameraContextInvoke", photo, 5) { tap(ViewIds.btnDeny) }
        println("camera: $denied")
        assertTrue(denied.contains("auth deny"))
        val shown = dialog()
        assertEquals(denied, call("cameraContextInvoke", photo, 6))
        assertTrue(shown === dialog())

        // getPhoneNumber asks every time; once allowed, the host's handler answers.
        FinAppClient.setAppletHandler(Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(IAppletHandler::class.java)) { _, method, args ->
            if (method.name == "getPhoneNumber") {
                (args[0] as IAppletHandler.IAppletCallback).onSuccess(JSONObject("{\"phoneNumber\":\"555\"}"))
            }
            null
        } as IAppletHandler)
        val phone = call("buttonOpenTypeEvent", "{\"method\":\"getPhoneNumber\"}", 7) {
            assertTrue(dialog().findViewById<TextView>(ViewIds.tvDesc)!!.text.isNotEmpty())
            tap(ViewIds.btnAllow)
        }
        println("phone: $phone")
        assertEquals("555", JSONObject(phone).getString("phoneNumber"))
        val stored = AppletScopeManager(activity, "demo-applet").getAppletScopeList(false).associate { it.scope to it.status }
        assertEquals(mapOf("scope.camera" to DISALLOW, "scope.getPhoneNumber" to ALLOW), stored)
    }
}
