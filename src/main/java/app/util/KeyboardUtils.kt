/*
 * Hides or shows the soft keyboard through InputMethodManager; hiding targets a given EditText, or
 * else the focused view of an Activity context.
 */
package app.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

private object KeyboardHider {
    fun hideSoftInput(context: Context, focusedView: View) {
        // Any exception from the service lookup, the cast or the hide call is printed and
        // swallowed.
        try {
            val imm = focusedView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            focusedView.clearFocus()
            imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

@SuppressLint("WrongConstant")
fun hideKeyboard(context: Context, editText: EditText? = null) {
    // The run branch runs only when editText is null; a non-Activity context or no focused view
    // means nothing is hidden.
    editText?.let {
        KeyboardHider.hideSoftInput(context, it)
    } ?: run {
        (context as? Activity)?.currentFocus?.let {
            KeyboardHider.hideSoftInput(context, it)
        }
    }
}

@SuppressLint("WrongConstant")
fun showKeyboard(et: EditText) {
    et.isFocusable = true
    et.isFocusableInTouchMode = true
    // The view is made focusable and focused first so that it is the input method's target.
    et.requestFocus()
    (et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
        et,
        0
    )
}
