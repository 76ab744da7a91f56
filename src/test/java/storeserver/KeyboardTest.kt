package storeserver

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import app.ids.ViewIds
import app.page.PageCore
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.page.view.webview.PageWebViewBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import storeserver.AppletRun.idleUntil
import storeserver.AppletRun.launch

/** Native inputs over the sample applet's page: input, custom keypad, text area and its confirm bar. */
class KeyboardTest : AppletTest() {

    private fun told(text: String) = ScriptLogWebView.scripts.any { text in it }

    private lateinit var core: PageCore
    private lateinit var service: IBridge
    private lateinit var page: PageWebViewBridge

    private fun start() {
        val activity = launch("demo-applet")
        val (serviceView, bridge) = AppletRun.startService(activity)
        core = activity.finAppletContainer.pageManager.currentPage.currentPageCore
        AppletRun.loadPage(core.pageWebView, serviceView)
        service = bridge
        page = shadowOf(core.pageWebView).getJavascriptInterface("FinChatNativeBridge") as PageWebViewBridge
    }

    @Test
    fun inputShowsTypesAndUpdates() {
        start()
        // No input yet: no range to give.
        service.invoke("getSelectedTextRange", "{}", "1")
        idleUntil { told("invokeCallbackHandler(1,") }
        assertTrue(told("getSelectedTextRange:fail"))
        page.invoke("showKeyboard", "{\"inputId\":7,\"defaultValue\":\"ab\",\"style\":{\"left\":10,\"top\":20,\"width\":100,\"height\":30}}", "2")
        idleUntil { told("FinChatJSBridge.invokeCallbackHandler(2,{\"inputId\":7})") }
        val edit = core.textEditorManager.getOptions()
        val box = (edit.parent as View).layoutParams as FrameLayout.LayoutParams
        val d = core.resources.displayMetrics.density
        assertEquals(listOf((10 * d).toInt(), (20 * d).toInt(), (100 * d).toInt(), (30 * d).toInt()),
            listOf(box.leftMargin, box.topMargin, box.width, box.height))
        assertEquals("ab", edit.text.toString())

        // The system keyboard opens; typing goes through the input connection.
        core.keyboardHeightProvider.setKeyboardState(600, true)
        idleUntil { told("custom_event_onKeyboardShow") }
        assertEquals(View.VISIBLE, (edit.parent as View).visibility)
        edit.onCreateInputConnection(EditorInfo()).commitText("c", 1)
        idleUntil { told("FinChatJSBridge.subscribeHandler('custom_event_setKeyboardValue'") }
        assertTrue(told("\"inputId\":7,\"value\":\"abc\",\"cursor\":3"))

        page.invoke("updateInput", "{\"inputId\":7,\"value\":\"hello\",\"cursor\":2}", "3")
        // An update naming another input changes nothing.
        page.invoke("updateInput", "{\"inputId\":99,\"value\":\"no\"}", "5")
        service.invoke("getSelectedTextRange", "{}", "4")
        idleUntil { told("invokeCallbackHandler(4,") }
        assertTrue(told("invokeCallbackHandler(3,"))
        assertEquals("hello", edit.text.toString())
        assertTrue(told("\"start\":2,\"end\":2"))

        // The cursor may stand at the text's end; the service's showKeyboard is answered.
        page.invoke("updateInput", "{\"inputId\":7,\"cursor\":5}", "6")
        service.invoke("getSelectedTextRange", "{}", "7")
        service.invoke("showKeyboard", "{}", "8")
        idleUntil { told("invokeCallbackHandler(8,") }
        assertTrue(told("invokeCallbackHandler(8,"))
        assertTrue(told("\"start\":5,\"end\":5"))
    }

    @Test
    fun numberKeypadAndTextAreaConfirm() {
        start()
        page.invoke("showKeyboard", "{\"inputId\":8,\"type\":\"number\",\"style\":{\"width\":100,\"height\":30}}", "2")
        idleUntil { core.idKeyboard.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, core.idKeyboard.visibility)
        val edit = core.textEditorManager.getOptions()
        listOf(ViewIds.b4, ViewIds.b2, ViewIds.deleteButton, ViewIds.b7).forEach { core.idKeyboard.findViewById<View>(it)!!.performClick() }
        assertEquals("47", edit.text.toString())

        page.invoke("textarea_showKeyboard", "{\"inputId\":9,\"defaultValue\":\"note\",\"style\":{\"width\":100,\"height\":60}}", "3")
        idleUntil { told("invokeCallbackHandler(3,{\"inputId\":9})") }
        val area = core.textEditorManager.getOptions()
        core.keyboardHeightProvider.setKeyboardState(600, true)
        val bar = core.textAreaConfirmBar!!
        idleUntil { (bar.parent as View).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, (bar.parent as View).visibility)
        bar.findViewById<View>(ViewIds.confirmButton)!!.performClick()
        idleUntil { told("custom_event_onKeyboardConfirm") }
        assertTrue(told("\"value\":\"note\""))

        page.invoke("hideKeyboard", "{}", "4")
        idleUntil { area.parent == null }
        assertNull(area.parent)
    }
}
