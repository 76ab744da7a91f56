/*
 * Draws an on-screen numeric keypad that types into a bound EditText in place of the system
 * keyboard. Key taps insert the character code stored in the key's tag, or delete when the tag is
 * -1. setKeyboardType changes only the extra key, show and hide switch visibility and report the
 * keypad height to an observer, and a touch listener on the delete key repeats deletes while it is
 * held. Keys do nothing until editText is set.
 */
package app.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.lang.reflect.Method
import java.util.Timer
import java.util.TimerTask

import kotlin.math.pow
import kotlin.math.sqrt

import app.ids.LayoutIds
import app.ids.ViewIds
import app.page.KeyboardHeightObserver

@SuppressLint("ClickableViewAccessibility")
class KeyboardView @JvmOverloads constructor(context: Context) : FrameLayout(context) {

    /**
     * Every key action and show step returns early or is skipped while this is null.
     */
    var editText: EditText? = null
    /**
     * Told the measured keypad height when shown and a height of 0 when hidden.
     */
    var keyboardHeightObserver: KeyboardHeightObserver? = null

    init {
        LayoutInflater.from(context).inflate(LayoutIds.keyboard, this)

        val rootView = findViewById<LinearLayout>(ViewIds.keyboard)!!
        // A clickable root consumes taps on gaps between keys, so they do not fall through to
        // views behind the keypad.
        rootView.isClickable = true

        val btnDone = findViewById<ImageView>(ViewIds.hideButton)!!
        btnDone.setOnClickListener {
            hide()
        }

        // Every id must exist in the inflated layout, because each entry is dereferenced with !!
        // below; each tag must parse as an Int, for example "46" inserts '.'.
        val numberKeys = listOf(
            findViewById<TextView>(ViewIds.b1),
            findViewById<TextView>(ViewIds.b2),
            findViewById<TextView>(ViewIds.b3),
            findViewById<TextView>(ViewIds.b4),
            findViewById<TextView>(ViewIds.b5),
            findViewById<TextView>(ViewIds.b6),
            findViewById<TextView>(ViewIds.b7),
            findViewById<TextView>(ViewIds.b8),
            findViewById<TextView>(ViewIds.b9),
            findViewById<TextView>(ViewIds.b0),
            findViewById<TextView>(ViewIds.bX),
            findViewById<ImageView>(ViewIds.deleteButton),
        )

        numberKeys.forEach { key ->
            key!!.setOnClickListener {
                // The tag holds the character code to insert, -1 means delete
                val ascii = it.tag.toString().toInt()
                if (ascii == -1) {
                    // Action 0 is KeyEvent.ACTION_DOWN; sendKey skips this entirely when the text
                    // is already empty.
                    sendKey(KeyEvent.KEYCODE_DEL, 0)
                } else {
                    insertChar(ascii)
                }
            }
        }

        val ivDelete = findViewById<ImageView>(ViewIds.deleteButton)!!
        ivDelete.setOnTouchListener(DeleteTouchListener())
    }

    private fun sendKey(keyCode: Int, action: Int) {
        val editText = editText ?: return
        val length = editText.text.length
        if (length > 0) {
            // The key event goes straight to the EditText's own onKeyDown, which applies the
            // delete to its text.
            editText.onKeyDown(keyCode, KeyEvent(action, keyCode))
        }
    }

    /**
     * Only the extra bX key changes; any other type string leaves it as it was. For "number" the
     * key is blanked and disabled rather than removed, and its old tag stays but cannot be
     * clicked.
     */
    fun setKeyboardType(type: String) {
        when (type) {
            "number" -> {
                findViewById<TextView>(ViewIds.bX)!!.apply {
                    text = ""
                    isEnabled = false
                }
            }
            "digit" -> {
                findViewById<TextView>(ViewIds.bX)!!.apply {
                    text = "."
                    tag = "46"
                    isEnabled = true
                }
            }
            "idcard" -> {
                findViewById<TextView>(ViewIds.bX)!!.apply {
                    text = "X"
                    tag = "88"
                    isEnabled = true
                }
            }
        }
    }

    private fun insertChar(str: Int) {
        val editText = editText ?: return
        val start = editText.selectionStart
        val end = editText.selectionEnd
        // Selection ends can come in either order, so min/max make a valid range; with start equal
        // to end the character is simply inserted at the cursor, e.g. tag 88 puts 'X' there.
        editText.text?.replace(minOf(start, end), maxOf(start, end), str.toChar().toString())
    }

    fun View.hideSystemInputMethod() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * The visibility check keeps a repeated hide from notifying the observer a second time.
     */
    fun hide() {
        if (visibility == View.VISIBLE) {
            visibility = View.GONE
            keyboardHeightObserver?.onKeyboardHeightChanged(0, 0, false)
        }
    }

    /**
     * The inner layout's height, which stays 0 until it has been laid out.
     */
    val keyboardHeight: Int
        get() {
            val rootView = findViewById<LinearLayout>(ViewIds.keyboard)!!
            return rootView.height
        }

    /**
     * Steps run in order: dismiss any system keyboard, stop it from reappearing on focus, then
     * take focus. The keypad is shown only if focus was gained.
     */
    fun show() {
        editText?.let { it.hideSystemInputMethod() }
        editText?.let {
            disableSoftInput(it)
        }
        editText?.isFocusable = true
        editText?.isFocusableInTouchMode = true
        editText?.requestFocus()
        if (editText?.hasFocus() == true) {
            visibility = View.VISIBLE
            // Posted so the height is read after the view, just changed from GONE, has had a
            // layout pass; read at once it would still be 0.
            post {
                keyboardHeightObserver?.onKeyboardHeightChanged(keyboardHeight, 0, true)
            }
        }
    }

    private fun disableSoftInput(editText: EditText) {
        try {
            val cls = EditText::class.java
            // setShowSoftInputOnFocus is called reflectively; if the lookup or call throws,
            // TYPE_NULL input type is used as the fallback to keep the system keyboard away.
            val method: Method =
                cls.getMethod("setShowSoftInputOnFocus", Boolean::class.javaPrimitiveType)
            method.isAccessible = true
            method.invoke(editText, false)
        } catch (e: Exception) {
            editText.inputType = InputType.TYPE_NULL
        }
    }

    /**
     * Tracks one press of the delete key: its start point, whether repeats have begun, and the
     * timer driving them.
     */
    private inner class DeleteTouchListener : View.OnTouchListener {

        private var startX = 0f
        private var startY = 0f
        private var longPressed = false
        private var timer: Timer? = null

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Clears all press state and cancels any timer; shared by release, cancel and moving
            // too far.
            val reset = {
                startX = 0f
                startY = 0f
                longPressed = false
                timer?.cancel()
                timer = null
            }
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    longPressed = false
                    timer = Timer()
                    // First repeat 500 ms after the press, then every 150 ms; a one-second hold
                    // deletes at 500, 650, 800 and 950 ms, four characters besides the tap.
                    timer?.schedule(RepeatDeleteTask(v), 500,150)
                }
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP -> {
                    // After repeated deletes, the release is handed on as a cancel so no click fires.
                    if (longPressed && event.action == MotionEvent.ACTION_UP) {
                        event.action = MotionEvent.ACTION_CANCEL
                    }
                    reset()
                }
                MotionEvent.ACTION_MOVE -> {
                    // Straight-line distance from the press point; a move of (9, 12) gives 15 and
                    // keeps repeating, while (12, 12) gives about 17 and stops it.
                    val value = sqrt((event.x - startX).toDouble().pow(2.0) + (event.y - startY).toDouble().pow(2.0))
                    if (value > 15) {
                        reset()
                    }
                }
            }
            // Returning false lets the click listener still handle the single-tap delete.
            // A release after repeated deletes reaches it as a cancel, so no extra click fires.
            return false
        }

        private inner class RepeatDeleteTask(private val view : View) : TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer's own thread, so the delete is posted to the view to
                // run on the UI thread, where the EditText may be changed.
                view.post(RepeatDeleteRunnable())
            }

            private inner class RepeatDeleteRunnable : Runnable {
                override fun run() {
                    // Set before deleting so the later release is turned into a cancel and no
                    // extra click delete fires.
                    longPressed = true
                    sendKey(KeyEvent.KEYCODE_DEL, 0)
                }
            }
        }


    }

}
