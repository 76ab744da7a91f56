/*
 * An edit text that carries an input id, a kind (single-line input or textarea), a custom-keyboard
 * flag and a simple show state. The three-argument constructor sets all of these and starts in
 * PRE_SHOW. Callers then move it to SHOW and COMPLETE through markShowing and markComplete.
 */
package app.input

import android.content.Context
import android.util.AttributeSet

class InputEditText : HoldKeyboardEditText {

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    constructor(context: Context, inputId: Long, type: EditTextType) : this(context) {
        this.inputId = inputId
        this.type = type
        this.state = EditTextState.PRE_SHOW
    }

    var inputId = -1L

    lateinit var type: EditTextType

    private var customKeyboard: Boolean = false

    /**
     * The field is ready only when the id is not -1 and the type is set, which the one-argument
     * constructor never does.
     */
    fun isReady(): Boolean {
        return inputId != -1L && ::type.isInitialized
    }

    fun setCustomKeyboard(customKeyboard: Boolean) {
        this.customKeyboard = customKeyboard
    }

    fun isCustomKeyboard(): Boolean = customKeyboard

    private var state = EditTextState.IDLE

    fun isPreShow(): Boolean = state == EditTextState.PRE_SHOW

    fun isShowing(): Boolean = state == EditTextState.SHOW

    fun markComplete() {
        state = EditTextState.COMPLETE
    }

    fun markShowing() {
        state = EditTextState.SHOW
    }

    enum class EditTextType {
        INPUT, TEXTAREA
    }

    enum class EditTextState {
        IDLE, PRE_SHOW, SHOW, COMPLETE
    }
}
