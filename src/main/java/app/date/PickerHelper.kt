package app.date

import android.content.Context
import app.ids.StringIds
import app.page.PageCore
import app.picker.LinkagePickerDialog
import app.picker.MultiWheelDialog
import app.picker.SinglePickerDialog
import app.picker.ThreeLevelPickerDialog
import app.picker.TimePickerDialog
import app.region.RegionModel
import app.region.RegionNode
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.api.apiOk
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * Shows the page's pickers (showPickerView, showDatePickerView, showMultiPickerView) in the
 * picker dialogs and answers the page's call with what was chosen ({index}, {value}) or with
 * ":cancel".
 */
object PickerHelper {

    /** The open multi-column picker, which updateMultiPickerView changes. */
    private var multiPicker: MultiWheelDialog? = null

    private fun json(params: String?) = JSONObject(params ?: "{}")

    private fun nodes(array: JSONArray?): List<RegionNode> =
        (0 until (array?.length() ?: 0)).map { RegionNode(array!!.optString(it)) }

    private fun cancel(pageCore: PageCore, callbackId: String?, name: String) =
        pageCore.invokeCallback(callbackId, JSONObject().put("errMsg", "$name:cancel").toString())

    private fun ok(pageCore: PageCore, callbackId: String?, name: String, key: String, value: Any) =
        pageCore.invokeCallback(callbackId, apiOk(name).put(key, value).toString())

    /** {array, current, title} */
    fun showPicker(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        val p = json(params)
        SinglePickerDialog(context, nodes(p.optJSONArray("array")), p.optInt("current"), p.optString("title"),
            { cancel(pageCore, callbackId, "showPickerView") },
            { ok(pageCore, callbackId, "showPickerView", "index", it) }).show()
    }

    /** {array: [[…], …], current: [i, …], title}; a turned column is told to the page. */
    fun showMultiSelector(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        val p = json(params)
        val columns = p.optJSONArray("array") ?: JSONArray()
        val current = p.optJSONArray("current")
        val dialog = MultiWheelDialog(context,
            (0 until columns.length()).map { nodes(columns.optJSONArray(it)) },
            (0 until columns.length()).map { current?.optInt(it) ?: 0 },
            p.optString("title"),
            { column, position ->
                pageCore.subscribeHandler("onMultiPickerViewColumnChange",
                    JSONObject().put("column", column).put("current", position).toString())
            },
            { cancel(pageCore, callbackId, "showMultiPickerView") },
            { ok(pageCore, callbackId, "showMultiPickerView", "current", it) })
        dialog.setOnDismissListener { if (multiPicker == dialog) multiPicker = null }
        multiPicker = dialog
        dialog.show()
    }

    /** {column, current, array}: the open multi-column picker shows the column anew. */
    fun updateMultiPicker(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        val p = json(params)
        val dialog = multiPicker
        if (dialog == null) {
            pageCore.invokeCallback(callbackId, JSONObject().put("errMsg", "updateMultiPickerView:fail").toString())
            return
        }
        dialog.updateColumn(p.optInt("column"), p.optInt("current"), nodes(p.optJSONArray("array")))
        pageCore.invokeCallback(callbackId, apiOk("updateMultiPickerView").toString())
    }

    /** Parses "yyyy-MM-dd" (or a shorter form) into year, month, day; missing parts are 1. */
    private fun date(value: String): IntArray {
        val parts = value.split("-").map { it.toIntOrNull() ?: 1 }
        return IntArray(3) { parts.getOrElse(it) { 1 } }
    }

    /** {value, start, end, fields: year|month|day, title} */
    fun showDatePicker(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        val p = json(params)
        val now = Calendar.getInstance()
        val today = "%04d-%02d-%02d".format(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))
        val start = date(DateHelper.validDateOrDefault(p.optString("start"), "1900-01-01"))
        val end = date(DateHelper.validDateOrDefault(p.optString("end"), "2100-12-31"))
        val value = date(DateHelper.validDateOrDefault(p.optString("value"), today))
        val fields = p.optString("fields", "day")
        LinkagePickerDialog(context,
            DateHelper.buildYears(context, start[0], start[1], start[2], end[0], end[1], end[2]),
            Triple("${value[0]}" + context.getString(StringIds.YEAR_SUFFIX), "${value[1]}" + context.getString(StringIds.MONTH_SUFFIX),
                "${value[2]}" + context.getString(StringIds.DAY_SUFFIX)), fields, p.optString("title"),
            { cancel(pageCore, callbackId, "showDatePickerView") },
            { y, m, d ->
                val text = when (fields) {
                    "year" -> y
                    "month" -> "$y-${DateHelper.padWithZero(m)}"
                    else -> "$y-${DateHelper.padWithZero(m)}-${DateHelper.padWithZero(d)}"
                }
                ok(pageCore, callbackId, "showDatePickerView", "value", text)
            }).show()
    }

    /** {value: "HH:mm", start, end, title} */
    fun showTimePicker(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        val p = json(params)
        val start = TimePickerHelper.validTimeOrDefault(p.optString("start"), "00:00").split(":")
        val end = TimePickerHelper.validTimeOrDefault(p.optString("end"), "23:59").split(":")
        val value = TimePickerHelper.validTimeOrDefault(p.optString("value"), start.joinToString(":")).split(":")
        TimePickerDialog(context,
            TimePickerHelper.buildTimeItems(context, start[0].toInt(), start[1].toInt(), end[0].toInt(), end[1].toInt()),
            Pair("${value[0].toInt()}" + context.getString(StringIds.hourSuffix),
                "${value[1].toInt()}" + context.getString(StringIds.minuteSuffix)), p.optString("title"),
            { cancel(pageCore, callbackId, "showDatePickerView") },
            { h, m ->
                ok(pageCore, callbackId, "showDatePickerView", "value",
                    "${TimePickerHelper.padTwoDigits(h)}:${TimePickerHelper.padTwoDigits(m)}")
            }).show()
    }

    /**
     * Province, city and area from the asset picker/fin_applet_region.txt; {value: [province, city,
     * area], title}. It opens at the names of value the data holds, else at the first.
     */
    fun showRegionPicker(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        val p = json(params)
        val text = context.assets.open("picker/fin_applet_region.txt").use { it.readBytes() }.toString(Charsets.UTF_8)
        val regions: List<RegionModel> = Gson().fromJson(text, object : TypeToken<List<RegionModel>>() {}.type)
        val given = p.optJSONArray("value")
        val a = regions.indexOfFirst { it.name == given?.optString(0) }.coerceAtLeast(0)
        val cities = regions.getOrNull(a)?.city.orEmpty()
        val b = cities.indexOfFirst { it.name == given?.optString(1) }.coerceAtLeast(0)
        val c = cities.getOrNull(b)?.area.orEmpty().indexOfFirst { it.name == given?.optString(2) }.coerceAtLeast(0)
        ThreeLevelPickerDialog(context, regions, Triple(a, b, c), p.optString("title"),
            { cancel(pageCore, callbackId, "showMultiPickerView") },
            { a, b, c ->
                val province = regions[a]
                val city = province.city.getOrNull(b)
                val value = JSONArray().put(province.name).put(city?.name ?: "").put(city?.area?.getOrNull(c)?.name ?: "")
                ok(pageCore, callbackId, "showMultiPickerView", "value", value)
            }).show()
    }
}
