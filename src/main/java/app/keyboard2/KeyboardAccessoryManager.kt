/*
 * Manages keyboard-accessory views in a TouchDismissLayout for one page, keeping at most one view
 * per inputId. Each entry point parses a JSON KeyboardAccessoryParams string with Gson and answers
 * callbackId through pageCore.invokeCallback with an ok or fail string. dispatchEvent inserts a
 * view, replacing any view already held for that inputId. sendMessage updates a view and
 * notifyChange removes one, but only when both inputId and id match. updateVisibility shows the
 * layout, removeAccessory hides it, and getKeyboardHeight reports the visible height.
 */
package app.keyboard2

import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.display.screenOrientation
import app.page.PageCore
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.google.gson.Gson

internal class KeyboardAccessoryManager(
    private val pageCore: PageCore,
    private val keyboardAccessoryLayout: TouchDismissLayout
) : AccessoryController {

    /**
     * Keyed by inputId. Writing a new view for a key first removes the old view from the layout.
     */
    private val keyboardAccessories: MutableMap<Long, KeyboardAccessoryView> by lazy { mutableMapOf() }

    private val context: Context by lazy { pageCore.context }

    private val gSon: Gson by lazy { Gson() }

    /**
     * Adds the new view to both the layout and the map, reports success, and then shows it only
     * when anim is positive; with anim 0 the view is added but the layout's visibility is left
     * unchanged.
     */
    override fun dispatchEvent(
        anim: Int,
        keyboardAccessoryParamsStr: String?,
        callbackId: String?
    ) {
        FinAppTrace.d(
            "KeyboardAccessory",
            "insertKeyboardAccessory $anim, $keyboardAccessoryParamsStr, $callbackId"
        )
        if (keyboardAccessoryParamsStr.isNullOrBlank()) {
            reportFailure(callbackId, "insertKeyboardAccessory", "Params is $keyboardAccessoryParamsStr")
            return
        }
        // Gson returns null for input such as a JSON null literal; that case returns without
        // invoking the callback, unlike a parse exception, which reports failure.
        val params = try {
            gSon.fromJson(keyboardAccessoryParamsStr, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            reportFailure(callbackId, "insertKeyboardAccessory", e.localizedMessage)
            return
        } ?: return

        // An existing view for the same inputId is replaced, whatever its params.id.
        getAccessory(params.inputId)?.let {
            keyboardAccessoryLayout.removeView(it)
            keyboardAccessories.remove(params.inputId)
        }
        val keyboardAccessoryView = KeyboardAccessoryView(context, params)
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Bottom gravity in the frame layout pins each full-width accessory to the layout's bottom
        // edge.
        layoutParams.gravity = Gravity.BOTTOM
        keyboardAccessoryLayout.addView(keyboardAccessoryView, layoutParams)
        keyboardAccessories[params.inputId] = keyboardAccessoryView
        reportSuccess(callbackId, "insertKeyboardAccessory")
        if (anim > 0) {
            updateVisibility(params.inputId, anim)
        }
    }

    /**
     * Hiding the layout hides every accessory, not just this one. The map entry and view are kept,
     * so updateVisibility can show them again.
     */
    override fun removeAccessory(inputId: Long) {
        keyboardAccessoryLayout.visibility = View.GONE
        keyboardAccessories[inputId]?.hide()
    }

    /**
     * Removal needs both inputId and params.id to match; a mismatched id reports not found and
     * leaves the view in place. The layout is hidden only when the last accessory is removed.
     */
    override fun notifyChange(paramsStr: String?, callbackId: String?) {
        FinAppTrace.d("KeyboardAccessory", "removeKeyboardAccessory $paramsStr, $callbackId")
        if (paramsStr.isNullOrBlank()) {
            reportFailure(callbackId, "removeKeyboardAccessory", "Params is $paramsStr")
            return
        }
        val params = try {
            gSon.fromJson(paramsStr, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            reportFailure(callbackId, "removeKeyboardAccessory", e.localizedMessage)
            return
        } ?: return

        val matchedAccessory = findMatchingAccessory(params)
        if (matchedAccessory == null) {
            reportFailure(callbackId, "removeKeyboardAccessory", "The keyboard-accessory was not found")
            return
        }
        keyboardAccessoryLayout.removeView(matchedAccessory)
        keyboardAccessories.remove(params.inputId)
        if (keyboardAccessories.isEmpty()) {
            keyboardAccessoryLayout.visibility = View.GONE
        }
        reportSuccess(callbackId, "removeKeyboardAccessory")
    }

    override fun getAccessory(id: Long): KeyboardAccessoryView? {
        return keyboardAccessories[id]
    }

    /**
     * Example: a stored view with inputId 5 and id a matches params with 5 and a, but returns null
     * for 5 and b.
     */
    fun findMatchingAccessory(params: KeyboardAccessoryParams): KeyboardAccessoryView? {
        return getAccessory(params.inputId)?.takeIf { it.params.id == params.id }
    }

    fun reportFailure(
        callbackId: String?,
        apiName: String,
        errorMessage: String?
    ) {
        // A null error message is sent as an empty string.
        pageCore.invokeCallback(callbackId, apiFailString(apiName, errorMessage.orEmpty()))
    }

    fun reportSuccess(callbackId: String?, apiName: String) {
        pageCore.invokeCallback(callbackId, apiOkString(apiName))
    }

    /**
     * Clears the views and the map together, so later lookups and height queries find no stale
     * entries.
     */
    override fun onDestroy() {
        keyboardAccessoryLayout.visibility = View.GONE
        keyboardAccessoryLayout.removeAllViews()
        keyboardAccessories.clear()
    }

    /**
     * Updates the matched view in place through updateParams, leaving layout and visibility
     * untouched; a mismatch of inputId or id reports not found.
     */
    override fun sendMessage(
        keyboardAccessoryParamsStr: String?,
        callbackId: String?
    ) {
        FinAppTrace.d(
            "KeyboardAccessory",
            "updateKeyboardAccessory $keyboardAccessoryParamsStr, $callbackId"
        )
        if (keyboardAccessoryParamsStr.isNullOrBlank()) {
            reportFailure(
                callbackId,
                "updateKeyboardAccessory",
                "Params is $keyboardAccessoryParamsStr"
            )
            return
        }
        val params = try {
            gSon.fromJson(keyboardAccessoryParamsStr, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            reportFailure(
                callbackId,
                "updateKeyboardAccessory",
                e.localizedMessage
            )
            return
        } ?: return

        val matchedAccessory = findMatchingAccessory(params)
        if (matchedAccessory == null) {
            reportFailure(
                callbackId,
                "updateKeyboardAccessory",
                "The keyboard-accessory was not found"
            )
            return
        }
        matchedAccessory.updateParams(params)
        reportSuccess(callbackId, "updateKeyboardAccessory")
    }

    /**
     * Returns false, changing nothing, when there is no view for inputId or the screen is not
     * portrait. Otherwise it makes the layout visible and calls showAtBottom with anim.
     */
    override fun updateVisibility(inputId: Long, anim: Int): Boolean {
        val keyboardAccessory = keyboardAccessories[inputId] ?: return false
        if (context.screenOrientation != Configuration.ORIENTATION_PORTRAIT) return false
        keyboardAccessoryLayout.visibility = View.VISIBLE
        keyboardAccessory.showAtBottom(anim)
        return true
    }

    /**
     * The isEmpty check also keeps maxOf from throwing on an empty map. Hidden views count as 0:
     * visible views of 120 and 80 px plus a hidden one of 200 px give 120.
     */
    override fun getKeyboardHeight(): Int {
        return if (
            keyboardAccessoryLayout.visibility != View.VISIBLE || keyboardAccessories.isEmpty()
        ) {
            0
        } else {
            // Height of the tallest accessory that is currently visible
            keyboardAccessories.maxOf {
                it.value.takeIf { kav -> kav.visibility == View.VISIBLE }?.height ?: 0
            }
        }
    }
}
