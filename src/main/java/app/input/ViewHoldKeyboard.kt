/*
 * The flag is stored as a view tag; an unset or non-Boolean tag reads as false.
 */
package app.input

import android.widget.EditText
import app.ids.ViewIds

var EditText.isHoldKeyboard: Boolean
    set(value) { setTag(ViewIds.holdKeyboardTag, value) }
    get() = getTag(ViewIds.holdKeyboardTag) == true
