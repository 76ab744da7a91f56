/*
 * Runs a single native text input that sits over a web page and reports its keyboard activity back
 * to that page. show() builds an InputEditText from showParams, styles and places it in
 * textEditorLayout, attaches listeners and opens the system or custom keyboard, and doUpdate()
 * later changes the open input's style, value or cursor. Keyboard height changes arrive through
 * onKeyboardHeightChanged(), which sends height, show and complete events as JSON and lifts the
 * layout and web view together so the keyboard does not cover the input. State is shared through
 * the editor manager's current edit text, mStyle, keyboardHeight, lastKeyCode and one reusable
 * delayed hide task, so show() or a styled update must run before any position update reads
 * mStyle.
 */
package app.input

import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.widget.EditText
import android.widget.FrameLayout
import app.display.ActivityWindowUtils
import app.display.NumberUtils
import app.display.dip
import app.display.isVisible
import app.display.px2dip
import app.ids.ViewIds
import app.keyboard.KeyboardView
import app.page.PageCore
import app.util.KeyboardUtils
import app.util.ThemeUtils
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowParams
import com.syvonix.lib.applet.model.Style
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.utils.ColorUtil
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses supply the input-specific parts: parsing, validity, keyboard setup, text alignment,
 * measured height and whether the input is full height. This base class owns the event protocol
 * and the keyboard-avoiding layout.
 */
abstract class TextEditor(
    val activity: FinAppHomeActivity,
    val pageCore: PageCore,
    val textEditorLayout: FrameLayout
) {

    companion object {

        private const val TAG = "TextEditor"

        private const val CUSTOM_EVENT_SET_KEYBOARD_VALUE = "custom_event_setKeyboardValue"

        private const val CUSTOM_EVENT_ON_KEYBOARD_SHOW = "custom_event_onKeyboardShow"

        private const val CUSTOM_EVENT_ON_KEYBOARD_COMPLETE = "custom_event_onKeyboardComplete"

        private const val CUSTOM_EVENT_ON_KEYBOARD_HEIGHT_CHANGE = "custom_event_onkeyboardheightchange"

        /**
         * Delays in milliseconds. The short one gives layout time to settle before repositioning.
         * The longer one lets focus move to another input before the keyboard is closed.
         */
        private const val DEFAULT_DELAY = 20L
        private const val DEFAULT_MORE_DELAY = 200L
    }

    /**
     * One Gson instance, created on first use, for subclasses to parse JSON parameters.
     */
    val gson: Gson by lazy { Gson() }
    /**
     * Handler on the main looper, so delayed repositioning and the keyboard hide task touch views
     * on the UI thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val textWatcher by lazy { TextEditorWatcher(this) }
    private val closeSoftKeyboardRunnable by lazy { CloseSoftKeyboardRunnable() }

    private var adjustPosition = false
    private var holdKeyboard = false
    /**
     * Last known system keyboard height in pixels. Zero means closed. It is compared with the next
     * height to tell a resize of an open keyboard from its first appearance.
     */
    internal var keyboardHeight = pageCore.keyboardHeightProvider.keyboardHeight
    /**
     * Key code of the last key-down, or -1 for none. sendKeyboardValue reads it to flag a deletion
     * and then resets it.
     */
    private var lastKeyCode = -1

    /**
     * Style of the current input, assigned in applyStyleTo. onAdjustPosition reads it, so calling
     * that before any style is applied throws UninitializedPropertyAccessException.
     */
    lateinit var mStyle: Style

    private val textEditorManager: TextEditorManager
        get() = pageCore.textEditorManager

    private val pageWebView: PageWebView
        get() = pageCore.pageWebView

    /**
     * show() calls configKeyboard, then onBindInput, then onInputReady in that order on the new
     * edit text. isValidInput gates show(), and getUpdateParams feeds doUpdate.
     */
    abstract fun setInputType(editText: InputEditText, isBackSpace: Boolean? = null, type: String? = null)

    abstract fun setConfirmType(editText: InputEditText, confirmType: String? = null)

    abstract fun shouldShowConfirmBar(): Boolean

    abstract fun onHidden()

    abstract fun isValidInput(data: String?): Boolean

    abstract fun configKeyboard(editText: InputEditText)

    abstract fun onInputReady(editText: InputEditText)

    abstract fun onBindInput(editText: InputEditText)

    abstract fun updateTextAlign(editText: InputEditText, textAlign: String?)

    abstract fun getInputHeight(editText: InputEditText): Int

    abstract val showParams: ShowParams

    /**
     * Returns null when the parameters cannot be used, which makes doUpdate return null without
     * changing anything.
     */
    abstract fun getUpdateParams(params: String?): UpdateParams?

    abstract fun isFullHeight(): Boolean

    fun setKeyboardHold(hold: Boolean) {
        this.holdKeyboard = hold
    }

    @Synchronized
    open fun doUpdate(params: String?, type: String? = null): UpdateParams? {
        val updateParams = getUpdateParams(params) ?: return null
        val id = updateParams.inputId
        if (getInputId() != id) {
            return null
        }

        updateParams.adjustPosition?.let {
            adjustPosition = it
        }

        // Re-asserts the window input mode before styling, so a style change that moves the input
        // is laid out without the window resizing.
        prepareForInput()

        val placeholderStyle = updateParams.placeholderStyle
        if (placeholderStyle != null) {
            val color = placeholderStyle.color
            setHintColor(getCurrentEditText(), color)
        }

        val holdKeyboard = updateParams.holdKeyboard
        if (holdKeyboard != null) {
            setHoldKeyboard(getCurrentEditText(), holdKeyboard)
        }

        updateParams.style?.let {
            applyStyle(it)
        }

        updateParams.value?.let {
            setValue(it)
        }
        // The cursor is applied only when 0 <= cursor <= length. With "abc" (length 3), cursor 3
        // moves to the end.
        updateParams.cursor?.let {
            val length = getCurrentEditText().text.length
            if (it >= 0 && length >= it) {
                getCurrentEditText().setSelection(it)
            }
        }

        return updateParams
    }

    /**
     * Replaces the whole text with the watcher detached, so a programmatic value is not echoed
     * back to the page as user input. The watcher is then reattached to the same edit text.
     */
    private fun setValue(value: String) {
        textWatcher.detach()
        getCurrentEditText().text.clear()
        getCurrentEditText().append(value)
        textWatcher.attach(getCurrentEditText())
    }

    fun isAdjustPosition(): Boolean {
        return this.adjustPosition
    }

    /**
     * A custom keyboard counts only while its view is visible and then reports that view's own
     * height. The system keyboard height comes from the page's height provider, so the two sources
     * are never mixed.
     */
    fun getKeyboardHeight(): Int {
        return if (getCurrentEditText().isCustomKeyboard()) {
            return if (getKeyboardView().visibility == View.VISIBLE) {
                getKeyboardView().keyboardHeight
            } else {
                0
            }
        } else {
            pageCore.keyboardHeightProvider.keyboardHeight
        }
    }

    /**
     * Adds the height of whatever sits above the keyboard. Zero input gives zero. A positive
     * accessory height from the accessory manager wins. Otherwise, if a confirm bar should show,
     * the value from the confirm-bar manager is added, so height 800 with value 44 gives 844.
     * Without a confirm bar the height comes back unchanged.
     */
    private fun getAccessoryHeight(height: Int): Int {
        if (height > 0) {
            var accessoryHeight: Int
            val keyboardAccessoryHeight = pageCore.keyboardAccessoryManager.getKeyboardHeight()
            accessoryHeight = NumberUtils.orZero(keyboardAccessoryHeight).toInt()
            if (accessoryHeight <= 0) {
                if (!shouldShowConfirmBar()) {
                    return height
                }
                val confirmBarHeight = pageCore.textAreaConfirmBarManager
                    .getCount()
                accessoryHeight = NumberUtils.orZero(confirmBarHeight).toInt()
            }
            return height + accessoryHeight
        } else {
            return 0
        }
    }

    fun getKeyboardView(): KeyboardView {
        return pageCore.idKeyboard
    }

    /**
     * Builds the JSON payload for one keyboard event and sends it to the page. putOpt leaves out
     * cursor and value when they are null, so show events carry only inputId and height.
     */
    private fun onKeyboardEvent(
        event: String,
        inputId: Long,
        height: Int,
        cursor: Int? = null,
        value: String? = null
    ) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("inputId", inputId)
            jsonObject.put("height", height)
            jsonObject.putOpt("cursor", cursor)
            jsonObject.putOpt("value", value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val params = jsonObject.toString()
        FinAppTrace.d(TAG, "$event : $params")
        sendEvent(event, params)
    }

    fun isHoldKeyboard(): Boolean {
        return holdKeyboard
    }

    fun getCurrentEditText(): InputEditText {
        return textEditorManager.getOptions()
    }

    fun sendEvent(event: String, param: String) {
        pageCore.subscribeHandler(event, param)
    }

    /**
     * Delivers an event through the activity, tagged with this page web view's id, as opposed to
     * sendEvent, which goes through the page core.
     */
    fun subscribeEvent(event: String, params: String, callback: ValueCallback<String>?) {
        activity.subscribeHandler(event, params, pageWebView.getViewId(), callback)
    }

    /**
     * A positive height means the keyboard is open. The page core is told first, a resize of an
     * already open keyboard is reported, and the first show is announced only once the input is
     * ready and pre-shown. The height is then stored, the layout made visible, and the position
     * adjusted after 20 ms.
     */
    fun onKeyboardHeightChanged(height: Int) {
        val editText = getCurrentEditText()
        val inputId = editText.inputId

        FinAppTrace.d(TAG, "onKeyboardHeightChanged $inputId, $height")

        if (height > 0) {
            pageCore.onKeyboardHeightChanged(
                inputId,
                height,
                shouldShowConfirmBar()
            )
            val lastKeyboardHeight = keyboardHeight
            // Both conditions are needed. A previous height of 0 is a first opening, which
            // notifyKeyboardHeight reports instead. An equal height is no change.
            if (lastKeyboardHeight > 0 && lastKeyboardHeight != height) {
                dispatchHeightChange(editText, height)
            }

            if (editText.isReady() && editText.isPreShow()) {
                notifyKeyboardHeight(editText, height)
            }
            keyboardHeight = height
            showKeyboard()
            adjustInputPositionDelayed(height, DEFAULT_DELAY)
        } else {
            // The system keyboard reported zero. While a custom keyboard is visible for this same
            // edit text the input stays up. Otherwise the layout is hidden and the page is moved
            // back.
            keyboardHeight = 0
            if (editText.isCustomKeyboard()) {
                if (getKeyboardView().editText != editText || getKeyboardView().visibility != View.VISIBLE) {
                    showHideFixedLayout(height)
                }
            } else {
                showHideFixedLayout(height)
            }
        }
    }

    /**
     * Reports the new keyboard-plus-accessory height in dp together with the current cursor and
     * text.
     */
    private fun dispatchHeightChange(editText: InputEditText, height: Int) {
        val inputId = editText.inputId
        val accessoryHeight = activity.px2dip(getAccessoryHeight(height)).toInt()
        val cursor: Int = editText.selectionStart
        val value: String = editText.text?.toString() ?: ""
        dispatchKeyboardHeightChange(inputId, accessoryHeight, cursor, value)
    }

    private fun showHideFixedLayout(height: Int) {
        val inputId = getInputId()
        textEditorLayout.visibility = View.GONE
        pageCore.hideKeyboardAccessory(inputId)
        adjustInputPositionDelayed(height, DEFAULT_DELAY)
    }

    private fun showKeyboard() {
        textEditorLayout.visibility = View.VISIBLE
    }

    fun getInputId(): Long {
        return getCurrentEditText().inputId
    }

    /**
     * Mode 2 only clears the editor manager's cache. Any other mode drops the page shift, re-sends
     * the current value, and after 200 ms repositions for whichever keyboard is now active.
     */
    fun onKeyboardChanged(itemId: Int, mode: Int) {
        if (mode == 2) {
            textEditorManager.clearCache()
        } else {
            translateForKeyboard(0)
            val editText = getCurrentEditText()
            val value: String = editText.text?.toString() ?: ""
            sendKeyboardValue(editText, value, false)

            pageCore.postDelayed(Runnable {
                adjustInputPositionDelayed(getKeyboardHeight(), DEFAULT_DELAY)
            }, 200)
        }
    }

    /**
     * A delay below 1 ms, including the default -1, repositions at once on the calling thread. Any
     * other delay posts the work to the main handler.
     */
    fun adjustInputPositionDelayed(height: Int, delayMS: Long = -1L) {
        if (delayMS < 1) {
            updateInputPosition(height)
        } else {
            handler.postDelayed(Runnable {
                updateInputPosition(height)
            }, delayMS)
        }
    }

    /**
     * Gives null when the current input has no focus, so callers cannot read a stale selection.
     */
    fun getSelectionRange(): Pair<Int, Int>? {
        val editText = getCurrentEditText()
        return if (editText.hasFocus()) {
            val start: Int = editText.selectionStart
            val end: Int = editText.selectionEnd
            Pair(start, end)
        } else {
            null
        }
    }

    /**
     * Creates and opens a new input. It returns early when the data is invalid. The layout stays
     * hidden until a keyboard height arrives and showKeyboard makes it visible. The callback
     * always receives the inputId, which is the current time in milliseconds when showParams gives
     * none.
     */
    open fun show(type: InputEditText.EditTextType, data: String, callback: String) {
        FinAppTrace.d(TAG, "show $data, $callback, ${getInputId()}")
        if (!isValidInput(data)) {
            return
        }

        val inputId = showParams.inputId ?: System.currentTimeMillis()

        val editText = InputEditText(activity, inputId, type)
        textEditorManager.setStyle(editText)

        textEditorLayout.visibility = View.GONE

        this.adjustPosition = showParams.adjustPosition
        prepareForInput()

        editText.typeface = Typeface.SANS_SERIF

        configKeyboard(editText)
        onBindInput(editText)
        // A maxLength of zero or less means no limit, and then no length filter is installed.
        val maxLength = showParams.maxLength
        val hasMaxLength = maxLength > 0
        if (hasMaxLength) {
            editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        }
        applyStyleTo(editText, showParams.style, false)

        editText.setPadding(0, 0, 0, 0)
        editText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                onFocusChange2(editText, hasFocus)
            }
        }

        // Records every key-down for sendKeyboardValue. Backspace on empty text or at position 0
        // changes nothing, so the value is sent with a delete flag by hand. Returning false lets
        // the edit text still handle the key.
        editText.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    lastKeyCode = keyCode
                    if (lastKeyCode == KeyEvent.KEYCODE_DEL) {
                        val text = editText.text
                        if (text.isEmpty() || editText.selectionStart == 0) {
                            sendKeyboardValue(editText, text.toString(), true)
                        }
                    }
                }
                return false
            }
        })
        // With a length limit, every commit made once the text has reached maxLength re-sends the
        // value. With limit 5 and "abcde" typed, the next commit reports "abcde" again.
        editText.addCommitCallback(object : HoldKeyboardEditText.HoldKeyboardInputConnection.CommitCallback {
            override fun onCommit(sequence: CharSequence?, newCursorPosition: Int) {
                if (!hasMaxLength) {
                    return
                }
                val text = editText.text
                if (text != null && text.length >= maxLength) {
                    sendKeyboardValue(editText, text.toString(), false)
                }
            }
        })
        onInputReady(editText)

        textEditorLayout.removeAllViews()
        textEditorLayout.addView(editText, FrameLayout.LayoutParams(-1, -1))
        var placeholder = showParams.placeholder
        // An empty placeholder becomes one space, so the size span below always covers at least
        // one character.
        if (placeholder.isEmpty()) {
            placeholder = " "
        }
        val placeholderStyle = showParams.placeholderStyle
        setHintColor(editText, placeholderStyle.color)

        val spannable = SpannableString(placeholder)
        // The boolean argument makes the placeholder font size count as dp rather than pixels.
        spannable.setSpan(
            AbsoluteSizeSpan(placeholderStyle.fontSize.toInt(), true),
            0,
            spannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        editText.hint = spannable

        editText.setText(showParams.defaultValue)

        // selectionEnd falls back to the text length. The cursor is clamped to at least -1, which
        // setSelectionDelayed treats as "not given".
        val textLength = editText.length()
        val selectionStart = showParams.selectionStart
        val selectionEnd = showParams.selectionEnd ?: editText.text.length
        val cursor = Math.max(showParams.cursor, -1)
        setSelectionDelayed(editText, textLength, selectionStart, selectionEnd, cursor)

        textWatcher.attach(editText)
        setHoldKeyboard(editText, showParams.holdKeyboard)

        FinAppTrace.d(TAG, "openSoftKeyboard $inputId")
        // Opens the custom or system keyboard and cancels a pending hide for the same keyboard
        // kind.
        updateKeyboardVisibility(editText)

        val jsonObject = JSONObject()
        try {
            jsonObject.put("inputId", inputId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        pageCore.invokeCallback(callback, jsonObject.toString())
    }

    /**
     * Sends the value to both event routes. A keyCode of 8 is added when the call is a delete, or
     * when the last key-down was backspace. lastKeyCode is then reset, so the same backspace is
     * flagged only once.
     */
    fun sendKeyboardValue(editText: InputEditText, value: String, isDelete: Boolean) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("inputId", editText.inputId)
            jsonObject.put("value", value)
            jsonObject.put("cursor", editText.selectionStart)
            jsonObject.put("isTongceng", false)
            jsonObject.put("data", showParams.data)
            if (isDelete) {
                jsonObject.put("keyCode", 8)
            } else if (lastKeyCode == KeyEvent.KEYCODE_DEL) {
                jsonObject.put("keyCode", 8)
            }
            lastKeyCode = -1
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val param = jsonObject.toString()
        subscribeEvent(CUSTOM_EVENT_SET_KEYBOARD_VALUE, param, null)
        sendEvent(CUSTOM_EVENT_SET_KEYBOARD_VALUE, param)
    }

    /**
     * Moves the input layout and the web view by the same negative offset, so the overlay stays on
     * top of its place in the page. Zero or a negative value puts both back.
     */
    private fun translateForKeyboard(translateY: Int) {
        if (translateY > 0) {
            val offset = -translateY.toFloat()
            textEditorLayout.translationY = offset
            pageWebView.translationY = offset
        } else {
            textEditorLayout.translationY = 0f
            pageWebView.translationY = 0f
        }
    }

    // Shifts only when adjustPosition is on; a non-positive distance always resets the shift
    private fun applyTranslation(distance: Int) {
        if (distance > 0) {
            if (isAdjustPosition()) {
                translateForKeyboard(distance)
            }
        } else {
            translateForKeyboard(0)
        }
    }

    /**
     * On API 29 and above, when both the system and the app are in dark mode, a colour of six
     * zeros after "#" plus up to two word characters (for example "#000000" or "#FF000000") is
     * drawn as white. Every other colour is parsed as given.
     */
    private fun setTextColor(editText: EditText, colorValue: String) {
        if (Build.VERSION.SDK_INT >= 29) {
            val theme = ThemeUtils.getThemeMode(activity)
            val isDarkTheme = theme == "dark"
            val isAppSupportDarkMode = pageCore.appConfig.darkMode

            val regex = Regex("^#\\w{0,2}0{6}$")
            if (isDarkTheme && isAppSupportDarkMode && regex.matches(colorValue)) {
                editText.setTextColor(ColorUtil.parseColor("#FFFFFF"))
            } else {
                editText.setTextColor(ColorUtil.parseColor(colorValue))
            }
        } else {
            editText.setTextColor(ColorUtil.parseColor(colorValue))
        }
    }

    /**
     * Runs at most once per shown input: an input already marked showing returns at once.
     * Otherwise it sends the height-change event and then the show event, both in dp, and marks
     * the input showing.
     */
    private fun notifyKeyboardHeight(editText: InputEditText, height: Int) {
        if (editText.isShowing()) {
            return
        }
        val inputId = editText.inputId
        val cursor = editText.selectionStart
        val value = editText.text?.toString() ?: ""
        val accessoryHeight = getAccessoryHeight(height)
        val heightDp = activity.px2dip(accessoryHeight).toInt()
        dispatchKeyboardHeightChange(inputId, heightDp, cursor, value)
        showKeyboard(editText, editText.inputId, heightDp)
    }

    /**
     * Sets the flag on the edit text when one is given, and always on the page core.
     */
    private fun setHoldKeyboard(editText: InputEditText?, hold: Boolean) {
        editText?.let {
            it.isHoldKeyboard = hold
        }
        pageCore.setHoldKeyboard(hold)
    }

    /**
     * Chooses what sits between the keyboard and the input: a visible accessory view's height,
     * else the confirm bar's height when a confirm bar should show, else 0. A zero keyboard height
     * only resets the shift.
     */
    private fun updateInputPosition(keyboardHeight: Int) {
        if (keyboardHeight > 0) {
            val accessoryLayout = pageCore.getKeyboardAccessoryView(getInputId())
            if (accessoryLayout != null && accessoryLayout.isVisible()) {
                onAdjustPosition(keyboardHeight, accessoryLayout.height)
            } else if (shouldShowConfirmBar()) {
                onAdjustPosition(keyboardHeight, pageCore.textAreaConfirmBar?.height ?: 0)
            } else {
                onAdjustPosition(keyboardHeight, 0)
            }
        } else {
            translateForKeyboard(0)
        }

    }

    /**
     * Computes how far the keyboard area covers the input and shifts the page by that amount. When
     * the style gives offsetTop and scrollY, the web view is first scrolled so the input lies
     * inside the visible part, and the layout's top margin is moved to match. webViewY takes away
     * the current translation, so the result does not depend on an earlier shift.
     */
    private fun onAdjustPosition(keyboardHeight: Int, accessoryHeight: Int) {
        val contentView = activity.window.decorView.findViewById<View>(ViewIds.rootLayout)!!
        val contentHeight = contentView.height
        val webViewLocation = IntArray(2)
        pageWebView.getLocationOnScreen(webViewLocation)

        val webViewTranslationY = pageWebView.translationY
        val webViewY = webViewLocation[1] - webViewTranslationY.toInt()

        val inputHeight = getInputHeight(getCurrentEditText())
        val viewLayoutParams = textEditorLayout.layoutParams as FrameLayout.LayoutParams
        var editTopMargin = viewLayoutParams.topMargin

        val offsetTop = mStyle.offsetTop
        val scrollY = mStyle.scrollY
        if (offsetTop != null && scrollY != null) {
            val cursorSpacing = activity.dip(offsetTop)
            val scrollValue = activity.dip(scrollY)
            val inputTopToContentViewTop = contentHeight - webViewY
            val inputTopInPage = cursorSpacing - scrollValue
            val inputBottomToContentViewBottom = inputTopInPage + inputHeight
            // Example: offsetTop 100, scroll 300 and input height 50 give a top of -200 and a
            // bottom of -150, so the input is above view. If 300 is less than the visible height
            // plus 150, the page scrolls back by 300 and the margin becomes 100.
            if (inputBottomToContentViewBottom < 0) {
                val space = inputTopToContentViewTop + (-inputBottomToContentViewBottom)
                if (scrollValue >= space) {
                    pageWebView.scrollBy(0, -space)
                    editTopMargin = inputTopToContentViewTop - inputHeight
                    viewLayoutParams.topMargin = editTopMargin
                } else {
                    pageWebView.scrollBy(0, -scrollValue)
                    editTopMargin = cursorSpacing
                    viewLayoutParams.topMargin = editTopMargin
                }
            } else if (inputTopInPage > inputTopToContentViewTop) {
                pageWebView.scrollBy(0, inputTopInPage - inputTopToContentViewTop + inputHeight)
                editTopMargin = inputTopToContentViewTop - inputHeight
                viewLayoutParams.topMargin = editTopMargin
            }
        }

        // Example: content 2000, webViewY 100, margin 1500 and input 100 put the input's top at
        // 1600 and leave a gap of 300 below it. With marginBottom 20, the spacing is min(20, 300)
        // = 20. A keyboard of 800 plus 0 accessory gives 820, so the hidden part is 520 and the
        // page moves up 520 when adjustPosition is on.
        val cursorSpacing = activity.dip(mStyle.marginBottom)
        val inputTopToContentViewTop = editTopMargin + webViewY // 输入框距离屏幕顶部的距离
        val inputBottomToContentViewBottom = contentHeight - inputTopToContentViewTop - inputHeight // 输入框底部距离屏幕底部的距离
        val cursorSpacingToKeyboardArea = Math.max(
            0,
            Math.min(
                cursorSpacing, inputBottomToContentViewBottom
            )
        ) // 光标与键盘区域的间距（不小于 0）
        val adjustDistance =
            keyboardHeight + accessoryHeight + cursorSpacingToKeyboardArea // 键盘区域的高度
        val hideDistance = Math.max(
            adjustDistance - inputBottomToContentViewBottom,
            0
        ) // 键盘区域挡住输入框的距离
        FinAppTrace.d(
            TAG,
            "inputTopToContentViewTop: $inputTopToContentViewTop, inputContentHeight: $inputHeight" +
                    "," +
                    "inputBottomToContentViewBottom: $inputBottomToContentViewBottom, " +
                    "cursorSpacing: $cursorSpacing, cursorSpacingToKeyboardArea: $cursorSpacingToKeyboardArea" +
                    ", keyboardAreaHeight: $adjustDistance, diff: $hideDistance"
        )
        applyTranslation(hideDistance)
    }

    /**
     * Uses the one shared hide task, pointed at this edit text, and runs it after 200 ms. A focus
     * gain in between can cancel it in updateKeyboardVisibility.
     */
    private fun scheduleKeyboardHide(editText: InputEditText) {
        val runnable = this.closeSoftKeyboardRunnable
        runnable.setEditText(editText)
        handler.postDelayed(runnable, DEFAULT_MORE_DELAY)
    }

    /**
     * Only an input that was shown or pre-shown reports height 0 followed by completion, so a
     * focus loss before showing sends nothing.
     */
    private fun handleFocusLost(editText: InputEditText) {
        if (editText.isShowing() || editText.isPreShow()) {
            val inputId = editText.inputId
            val cursor = editText.selectionStart
            val value = editText.text?.toString() ?: ""
            dispatchKeyboardHeightChange(inputId, 0, cursor, value)
            completeInput(editText, inputId, cursor, value)
        }
    }

    /**
     * When a hide is pending for a keyboard of the same kind (custom or system), it is cancelled.
     * That keeps the keyboard open while focus moves between inputs. A pending hide for the other
     * kind still runs and closes the old keyboard.
     */
    private fun updateKeyboardVisibility(editText: InputEditText) {
        val isCustomKeyboard = editText.isCustomKeyboard()
        val task = this.closeSoftKeyboardRunnable.inputEditText
        if (task != null && isCustomKeyboard == task.isCustomKeyboard()) {
            handler.removeCallbacks(this.closeSoftKeyboardRunnable)
        }
        if (editText.isCustomKeyboard()) {
            getKeyboardView().show()
        } else {
            getKeyboardView().hide()
            KeyboardUtils.showKeyboard(editText)
        }
    }

    private fun applyStyle(style: Style) {
        applyStyleTo(getCurrentEditText(), style, true)
    }


    /**
     * updatePosition is false during show(). There, a full-height input wraps its content and the
     * position is left to the keyboard events. On updates the height is kept for full-height
     * inputs, the view is relaid out and the input is repositioned after 20 ms. Width, left and
     * top are set in both cases, and maxHeight only when it is positive.
     */
    private fun applyStyleTo(
        editText: InputEditText,
        style: Style,
        updatePosition: Boolean
    ) {

        this.mStyle = style

        setTextColor(editText, style.color)
        editText.background = null

        updateTextAlign(editText, style.textAlign)

        editText.textSize = style.fontSize

        val viewLayoutParams = textEditorLayout.layoutParams as FrameLayout.LayoutParams
        val left = style.left
        viewLayoutParams.leftMargin = activity.dip(left)

        val top = style.top
        val topDP = activity.dip(top)

        val width = style.width
        val widthDP = activity.dip(width)
        viewLayoutParams.width = widthDP
        val height = style.height
        val heightDP = activity.dip(height)

        val maxHeight = style.maxHeight
        if (maxHeight != null && maxHeight > 0) {
            editText.maxHeight = activity.dip(maxHeight)
        }

        if (updatePosition) {
            if (!isFullHeight()) {
                viewLayoutParams.height = heightDP
            }
            viewLayoutParams.topMargin = topDP
            editText.requestLayout()
            adjustInputPositionDelayed(getKeyboardHeight(), DEFAULT_DELAY)
        } else {
            if (isFullHeight()) {
                viewLayoutParams.height = -2
            } else {
                viewLayoutParams.height = heightDP
            }
            viewLayoutParams.topMargin = topDP
        }
    }

    /**
     * SOFT_INPUT_ADJUST_NOTHING stops the window from resizing for the keyboard, because this
     * class moves the page itself. Immersive mode is applied again when the activity uses it.
     */
    private fun prepareForInput() {
        pageCore.hideHtmlWebLayout()
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        if (ActivityWindowUtils.isImmersiveMode(activity)) {
            ActivityWindowUtils.applyImmersiveMode(activity)
        }
    }

    /**
     * Focus changes are ignored until the input is ready. Gaining focus while a keyboard is
     * already up, as when moving between inputs, reports the height and repositions. Losing focus
     * schedules a hide unless the keyboard is held, then reports completion.
     */
    private fun onFocusChange2(editText: InputEditText, hasFocus: Boolean) {
        val inputId = editText.inputId
        val isReady = editText.isReady()
        FinAppTrace.d(TAG, "onFocusChange $inputId, $isReady, $hasFocus")
        if (!isReady) {
            return
        }

        if (hasFocus) {
            val keyboardHeight = getKeyboardHeight()
            if (keyboardHeight > 0) {
                notifyKeyboardHeight(editText, keyboardHeight)
                adjustInputPositionDelayed(keyboardHeight, DEFAULT_DELAY)
            }
        } else {
            if (!editText.isHoldKeyboard) {
                scheduleKeyboardHide(editText)
            }
            handleFocusLost(editText)
        }
    }

    private fun showKeyboard(editText: InputEditText, inputId: Long, height: Int) {
        editText.markShowing()
        onKeyboardEvent(CUSTOM_EVENT_ON_KEYBOARD_SHOW, inputId, height)
        showKeyboard()
    }

    private fun dispatchKeyboardHeightChange(inputId: Long, height: Int, cursor: Int, value: String) {
        onKeyboardEvent(CUSTOM_EVENT_ON_KEYBOARD_HEIGHT_CHANGE, inputId, height, cursor, value)
    }

    /**
     * Ends the input session: marks it complete, hides the layout, clears the page core's hold,
     * and detaches the watcher so later text changes are not reported, then sends the complete
     * event with height 0.
     */
    private fun completeInput(
        editText: InputEditText,
        inputId: Long,
        cursor: Int,
        value: String
    ) {
        editText.markComplete()
        textEditorLayout.visibility = View.GONE
        pageCore.clearHoldKeyboard()
        textWatcher.detach()
        onKeyboardEvent(
            CUSTOM_EVENT_ON_KEYBOARD_COMPLETE,
            inputId,
            0,
            cursor,
            value
        )
    }

    /**
     * Posted to run after the text set in show() is applied. With length 5: a start of -1 and
     * cursor 2 puts the caret at 2; cursor 9 puts it at 0; cursor -1 puts it at 5. A start of 1
     * and end 3 selects 1 to 3, while end 9 or a negative end selects 1 to 5. A start of 7 falls
     * back to the end value, or to 5 when the end is out of range.
     */
    private fun setSelectionDelayed(
        editText: EditText,
        length: Int,
        selectionStart: Int,
        selectionEnd: Int,
        cursor: Int
    ) {
        editText.post {
            if (selectionStart < -1) {
                if (selectionEnd < -1) {
                    editText.setSelection(length)
                } else if (selectionEnd < 0) {
                    editText.setSelection(length)
                } else if (selectionEnd > length) {
                    editText.setSelection(length)
                } else {
                    editText.setSelection(selectionEnd)
                }
            } else if (selectionStart < 0) {
                if (cursor < -1) {
                    editText.setSelection(length)
                } else if (cursor < 0) {
                    editText.setSelection(length)
                } else if (cursor > length) {
                    editText.setSelection(0)
                } else {
                    editText.setSelection(cursor)
                }
            } else {
                if (selectionStart > length) {
                    if (selectionEnd < -1) {
                        editText.setSelection(length)
                    } else if (selectionEnd < 0) {
                        editText.setSelection(length)
                    } else if (selectionEnd > length) {
                        editText.setSelection(length)
                    } else {
                        editText.setSelection(selectionEnd)
                    }
                } else {
                    if (selectionEnd < -1) {
                        editText.setSelection(selectionStart, length)
                    } else if (selectionEnd < 0) {
                        editText.setSelection(
                            selectionStart,
                            length
                        )
                    } else if (selectionEnd > length) {
                        editText.setSelection(
                            selectionStart,
                            length
                        )
                    } else {
                        editText.setSelection(
                            selectionStart,
                            selectionEnd
                        )
                    }
                }
            }
        }
    }

    /**
     * Follows the same dark-mode rule as setTextColor, but sets the hint colour.
     */
    private fun setHintColor(editText: EditText, colorValue: String) {
        if (Build.VERSION.SDK_INT >= 29) {
            val theme = ThemeUtils.getThemeMode(activity)
            val isDarkTheme = theme == "dark"
            val isAppSupportDarkMode = pageCore.appConfig.darkMode

            val regex = Regex("^#\\w{0,2}0{6}$")
            if (isDarkTheme && isAppSupportDarkMode && regex.matches(colorValue)) {
                editText.setHintTextColor(ColorUtil.parseColor("#FFFFFF"))
            } else {
                editText.setHintTextColor(ColorUtil.parseColor(colorValue))
            }
        } else {
            editText.setHintTextColor(ColorUtil.parseColor(colorValue))
        }
    }

    /**
     * One reusable hide task. Its target edit text is replaced on each schedule, and
     * updateKeyboardVisibility reads it to decide whether a new focus cancels the hide.
     */
    private inner class CloseSoftKeyboardRunnable : Runnable {
        private var editText: InputEditText? = null

        fun setEditText(editText: InputEditText) {
            this.editText = editText
        }

        val inputEditText: InputEditText?
            get() = editText

        /**
         * Hides the custom keyboard view when the target uses one, otherwise closes the system
         * keyboard. If no keyboard height is left after that, the page is moved back after 20 ms.
         */
        override fun run() {
            if (editText?.isCustomKeyboard() == true) {
                getKeyboardView().hide()
            } else {
                KeyboardUtils.hideKeyboard(activity, editText)
            }
            if (getKeyboardHeight() == 0) {
                adjustInputPositionDelayed(0, DEFAULT_DELAY)
            }
        }
    }
}
