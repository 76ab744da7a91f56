package app.util

import android.content.Context
import android.widget.EditText

/**
 * The keyboard helpers of KeyboardUtils.kt, called through their file's name.
 */
object KeyboardUtils {

    @JvmStatic
    @JvmOverloads
    fun hideKeyboard(context: Context, editText: EditText? = null) = app.util.hideKeyboard(context, editText)

    @JvmStatic
    fun showKeyboard(editText: EditText) = app.util.showKeyboard(editText)
}
