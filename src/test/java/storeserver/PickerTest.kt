package storeserver

import android.app.Dialog
import android.widget.Button
import android.widget.LinearLayout
import app.ids.ViewIds
import app.picker.LinkagePickerDialog
import app.picker.MultiWheelDialog
import app.picker.SinglePickerDialog
import app.picker.ThreeLevelPickerDialog
import app.picker.TimePickerDialog
import app.region.RegionNode
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.page.view.webview.PageWebViewBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import storeserver.AppletRun.idleUntil
import storeserver.AppletRun.launch

/** The page's pickers: each shows, and its confirm or cancel answers the page. */
class PickerTest : AppletTest() {

    private lateinit var page: PageWebViewBridge
    private var id = 10
    private var shown = 0

    private fun answer(id: Int) =
        ScriptLogWebView.scripts.lastOrNull { it.contains("invokeCallbackHandler($id,") }.orEmpty()

    /** Sends [event] from the page; the picker it shows (of [type]) is returned. */
    private fun <T : Dialog> show(event: String, params: String, type: Class<T>): T {
        shown = ++id
        page.invoke(event, params, "$shown")
        idleUntil { type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing }
        return type.cast(ShadowDialog.getLatestDialog())!!
    }

    /** Taps [button] of [dialog] and returns the page's answer. */
    private fun tap(dialog: Dialog, button: Int): String {
        dialog.findViewById<Button>(button)!!.performClick()
        idleUntil { answer(shown).isNotEmpty() }
        assertTrue(!dialog.isShowing)
        return answer(shown)
    }

    private fun name(wheel: WheelView, position: Int): String {
        wheel.setSelectedPosition(position)
        return (wheel.selectedItem as RegionNode).name
    }

    @Test
    fun pickersAnswerThePage() {
        val activity = launch("demo-applet")
        val (service, _) = AppletRun.startService(activity)
        val core = activity.finAppletContainer.pageManager.currentPage.currentPageCore
        AppletRun.loadPage(core.pageWebView, service)
        page = shadowOf(core.pageWebView).getJavascriptInterface("FinChatNativeBridge") as PageWebViewBridge

        page.invoke("getRegionData", "{}", "${++id}")
        idleUntil { answer(id).isNotEmpty() }
        assertTrue(answer(id).contains("getRegionData:ok") && answer(id).contains("深圳市"))

        val single = show("showPickerView", "{\"array\":[\"a\",\"b\",\"c\"],\"current\":1}", SinglePickerDialog::class.java)
        assertTrue(tap(single, ViewIds.btnConfirm).contains("\"index\":1"))
        val again = show("showPickerView", "{\"array\":[\"a\"],\"title\":\"Pick\"}", SinglePickerDialog::class.java)
        assertTrue(tap(again, ViewIds.btnCancel).contains("showPickerView:cancel"))

        // A column the page changes shows the new items; confirm gives each column's index.
        val multi = show("showMultiPickerView",
            "{\"mode\":\"multiSelector\",\"array\":[[\"a\",\"b\"],[\"x\",\"y\"]],\"current\":[1,0]}", MultiWheelDialog::class.java)
        page.invoke("updateMultiPickerView", "{\"column\":1,\"current\":2,\"array\":[\"p\",\"q\",\"r\"]}", "${++id}")
        idleUntil { answer(id).isNotEmpty() }
        assertTrue(answer(id).contains("updateMultiPickerView:ok"))
        val column = multi.findViewById<LinearLayout>(ViewIds.llWheelContainer)!!.getChildAt(1) as WheelView
        assertEquals("r", (column.selectedItem as RegionNode).name)
        assertTrue(tap(multi, ViewIds.btnConfirm).contains("\"current\":[1,2]"))

        // Only the dates from start to end are offered (2024 is a leap year).
        val date = show("showDatePickerView",
            "{\"mode\":\"date\",\"start\":\"2024-02-27\",\"end\":\"2024-03-02\",\"value\":\"2024-02-28\"}",
            LinkagePickerDialog::class.java)
        val wheels = date.findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!
        assertEquals("28日", (wheels.linkage3SelectedItem as RegionNode).name)
        assertEquals(listOf("2024年", "2024年"), listOf(name(wheels.linkage1WheelView, 0), name(wheels.linkage1WheelView, 9)))
        assertEquals(listOf("27日", "29日"), listOf(name(wheels.linkage3WheelView, 0), name(wheels.linkage3WheelView, 9)))
        assertEquals("3月", name(wheels.linkage2WheelView, 9))
        assertEquals(listOf("1日", "2日"), listOf(name(wheels.linkage3WheelView, 0), name(wheels.linkage3WheelView, 9)))
        assertTrue(tap(date, ViewIds.btnConfirm).contains("\"value\":\"2024-03-02\""))

        val time = show("showDatePickerView", "{\"mode\":\"time\",\"value\":\"08:30\"}", TimePickerDialog::class.java)
        assertTrue(tap(time, ViewIds.btnConfirm).contains("\"value\":\"08:30\""))
        val time2 = show("showDatePickerView", "{\"mode\":\"time\"}", TimePickerDialog::class.java)
        assertTrue(tap(time2, ViewIds.btnCancel).contains("showDatePickerView:cancel"))
        // Within one hour, only the minutes from start to end are offered.
        val inHour = show("showDatePickerView", "{\"mode\":\"time\",\"start\":\"13:15\",\"end\":\"13:30\"}", TimePickerDialog::class.java)
        val minutes = inHour.findViewById<LinkagePickerView>(ViewIds.linkagePickerView)!!.linkage2WheelView
        assertEquals(listOf("15分", "30分"), listOf(name(minutes, 0), name(minutes, 20)))
        assertTrue(tap(inHour, ViewIds.btnCancel).contains("showDatePickerView:cancel"))

        // The region picker reads the asset and opens at the given province and city.
        val region = show("showMultiPickerView", "{\"mode\":\"region\",\"value\":[\"广东省\",\"深圳市\"]}",
            ThreeLevelPickerDialog::class.java)
        assertTrue(tap(region, ViewIds.btnConfirm).contains("[\"广东省\",\"深圳市\",\"福田区\"]"))
        val region2 = show("showMultiPickerView", "{\"mode\":\"region\"}", ThreeLevelPickerDialog::class.java)
        assertTrue(tap(region2, ViewIds.btnCancel).contains("showMultiPickerView:cancel"))
    }
}
