/*
 * Turns raw touch events on a player view into seek, brightness, volume and tap callbacks on a
 * GestureListener. Each ACTION_DOWN goes to every registered gesture handler and to the tap
 * detector. On ACTION_MOVE, the first registered handler whose hitTest passes becomes the active
 * handler and receives every later move until UP or CANCEL ends it. Handlers are registered only
 * through setSeekEnabled, setVolumeEnabled and setBrightnessEnabled, so the list starts empty.
 * Taps are reported only for an UP with no active handler, and nothing is handled until
 * setEnabled(true).
 */
package app.pip

import android.content.Context
import android.graphics.Rect
import android.media.AudioManager
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import app.gesture.GestureListener
import app.util.MainThread
import com.syvonix.lib.applet.page.view.webview.NativeViewTouch

class PlayerGestureHandler(view: View, listener: GestureListener)
    : NativeViewTouch.Handler {

    private val touchSlop: Int // 滑动阈值
    private var enabled = false // 触摸是否可用
    private var longPressEnabled = false // 长按是否可用

    /**
     * The set*Enabled methods add and remove the three drag handlers here, and ACTION_MOVE picks
     * the first match in insertion order, so an earlier-enabled gesture wins when two would
     * trigger.
     */
    private val gestureHandlers = mutableListOf<GestureHandler>() // 手势处理者
    private lateinit var seekGesture: ViewGestureHandler // SeekBar 滑动手势
    private lateinit var brightnessGesture: ViewGestureHandler // 亮度手势
    private lateinit var volumeGesture: ViewGestureHandler // 音量手势
    private lateinit var tapDetector: TapDetector // 轻点手势

    private val view: View
    /**
     * This is the handler that claimed the current gesture. While it is non-null, moves go only to
     * it and UP skips the tap detector; UP and CANCEL clear it.
     */
    private var activeHandler: GestureHandler? = null
    val listener: GestureListener

    private val location = IntArray(2) // 用于获取 View 的绝对逻辑位置
    private val hitRect = Rect() // 用于保存 View 的绝对逻辑位置信息

    /**
     * touchSlop is in density-scaled pixels; the drag ranges below shrink by twice the slop, and
     * the eligibility checks keep down points a slop away from some view edges.
     */
    init {
        val vc = ViewConfiguration.get(view.context)
        touchSlop = vc.scaledTouchSlop

        this.view = view
        this.listener = listener

        // 创建 SeekBar 滑动手势处理者
        seekGesture = object : ViewGestureHandler(view) {

            // 进度条滑动开始时的坐标及进度信息，及最后的进度信息
            private var dragStartX = 0f
            // startPosition is read once in onStart and stays fixed for the drag; position holds
            // the latest value from onSeekDrag and is what onUp commits.
            private var startPosition = 0
            private var position = 0

            /**
             * 是否够资格进行进度滑动操作
             */
            private var eligible = false

            override fun onStart(x: Float, y: Float) {
                super.onStart(x, y)
                // 进度条滑动开始
                dragStartX = x
                startPosition = listener.getCurrentPosition()
                position = startPosition
            }

            override fun onUp(x: Float, y: Float) {
                super.onUp(x, y)
                // If the drag never crossed the 1% threshold, this commits the unchanged start
                // position.
                listener.onSeek(position)
            }

            // percent is measured from the last reported x, not from the gesture start, over the
            // width minus twice the slop. Example: width 1000 and slop 16 give 968, so a 20 px
            // move gives about 0.0207 and passes the 1% check; onSeekDrag(startPosition, 0.0207)
            // runs and dragStartX moves to x. Smaller moves accumulate until they cross about 9.7
            // px.
            override fun onDrag(x: Float, y: Float, dx: Float, dy: Float) {
                // 滑动距离占总长度的比例
                val percent = (x - dragStartX) / (view.width - touchSlop * 2)
                if (Math.abs(percent) >= 0.01) {
                    // 回调所滑动的进度
                    position = listener.onSeekDrag(startPosition, percent)
                    dragStartX = x
                }
            }

            // The gesture is claimed only if the down point was eligible, horizontal travel from
            // the down point exceeds the slop, and it also exceeds vertical travel. Example: with
            // slop 16, 20 px right and 5 px down triggers.
            override fun isTriggered(x: Float, y: Float, viewRectInScreen: Rect): Boolean {
                return eligible
                        && Math.abs(x - getDownX()) > touchSlop
                        && Math.abs(x - getDownX()) > Math.abs(y - getDownY())
            }

            // This runs once per ACTION_DOWN. The down x must lie more than one slop inside both
            // the left and right screen edges of the view; y is not checked.
            override fun updateEligibility(x: Float, y: Float, viewRectInScreen: Rect) {
                eligible = x > viewRectInScreen.left + touchSlop
                        && x < viewRectInScreen.right - touchSlop
            }
        }

        // 创建左侧亮度手势处理者
        brightnessGesture = object : ViewGestureHandler(view) {

            /**
             * 手势区域的总高度，对应亮度条的总长度
             */
            private var brightnessRange = 0
            private var brightnessStep = 0f
            private var lastDragY = 0f

            // 是否够资格进行亮度滑动操作
            private var eligible = false

            override fun onStart(x: Float, y: Float) {
                super.onStart(x, y)
                // Range and step are recomputed for each gesture, so a resized view is picked up.
                // Example: height 600 and slop 16 give a range of 568 and a step of 568/256 ≈ 2.22
                // px.
                brightnessRange = view.height - touchSlop * 2
                brightnessStep = brightnessRange / 256f
                lastDragY = y

                listener.onBrightnessStart()
            }

            override fun onUp(x: Float, y: Float) {
                super.onUp(x, y)
                listener.onBrightnessEnd()
            }

            override fun onDrag(x: Float, y: Float, dx: Float, dy: Float) {

                val distance = y - lastDragY
                // Moves smaller than one step accumulate, because lastDragY moves only when a
                // change is sent. Upward motion gives a negative distance and so a positive
                // change: a 10 px upward move sends 10/568 ≈ 0.0176.
                if (Math.abs(distance) >= brightnessStep) {
                    // 垂直方向滑动达到最小亮度调节间隔，进行亮度调节
                    listener.onBrightnessChange(-distance / brightnessRange)
                    lastDragY = y
                }
            }

            // A vertical drag claims the gesture as soon as vertical travel exceeds horizontal
            // travel; unlike seek, no slop threshold applies.
            override fun isTriggered(x: Float, y: Float, viewRectInScreen: Rect): Boolean {
                val dx = Math.abs(x - getDownX())
                val dy = Math.abs(y - getDownY())
                return eligible && dy > dx
            }

            // Eligible down points lie in the left half of the view, at least one slop from its
            // left edge, below its top and more than one slop above its bottom.
            override fun updateEligibility(x: Float, y: Float, viewRectInScreen: Rect) {
                eligible = x >= viewRectInScreen.left + touchSlop
                        && x < viewRectInScreen.left + view.width / 2
                        && y > viewRectInScreen.top
                        && y < viewRectInScreen.bottom - touchSlop
            }
        }

        // 创建右侧音量手势处理者
        volumeGesture = object : ViewGestureHandler(view) {

            private var volumeStep = 0f
            private var volumeRange = 0
            private var lastDragY = 0f

            // 是否够资格进行音量滑动操作
            private var eligible = false

            override fun onStart(x: Float, y: Float) {
                super.onStart(x, y)
                volumeRange = view.height - touchSlop * 2
                val am = view.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // getStreamMinVolume exists only from API 28; earlier releases use 0 as the
                // minimum.
                val min = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    am.getStreamMinVolume(AudioManager.STREAM_MUSIC)
                } else {
                    0
                }
                // This is the number of pixels per volume index. Example: range 568, max 15 and
                // min 0 give about 37.9 px, so a 40 px upward drag sends 40/568 ≈ 0.0704 and a 30
                // px drag sends nothing yet.
                volumeStep = (1f * volumeRange / (max - min))
                lastDragY = y

                listener.onVolumeStart()
            }

            override fun onUp(x: Float, y: Float) {
                super.onUp(x, y)
                listener.onVolumeEnd()
            }

            override fun onDrag(x: Float, y: Float, dx: Float, dy: Float) {

                val distance = y - lastDragY
                if (Math.abs(distance) >= volumeStep) {
                    listener.onVolumeChange(-distance / volumeRange)
                    lastDragY = y
                }
            }

            // The rule matches brightness: the down point must be eligible and travel must be more
            // vertical than horizontal, with no slop threshold.
            override fun isTriggered(x: Float, y: Float, viewRectInScreen: Rect): Boolean {
                val dx = Math.abs(x - getDownX())
                val dy = Math.abs(y - getDownY())
                return eligible && dy > dx
            }

            // Eligible down points lie in the right half of the view and more than one slop from
            // its right edge; y is not checked.
            override fun updateEligibility(x: Float, y: Float, viewRectInScreen: Rect) {
                eligible = x >= viewRectInScreen.right - viewRectInScreen.width() / 2
                        && x < viewRectInScreen.right - touchSlop
            }
        }

        // 创建轻点、双击手势处理者
        tapDetector = object : TapDetector(view.context) {
            // The double tap is forwarded only while isLongPressEnabled is true; single taps are
            // forwarded unconditionally.
            override fun onDoubleTap() {
                if (isLongPressEnabled) {
                    listener.onDoubleTap()
                }
            }

            override fun onSingleTap() {
                listener.onSingleTap()
            }
        }
    }

    /**
     * Raw screen coordinates are used so they match the on-screen rects the handlers build. The
     * method returns true only for a MOVE taken by an active or newly started handler.
     * event.action is compared unmasked, so pointer-index actions match no branch.
     */
    override fun onTouch(event: MotionEvent): Boolean {
        if (!isEnabled) return false

        val x = event.rawX
        val y = event.rawY

        when (event.action) {
            // Every handler records its down point and recomputes eligibility here, even if it
            // never becomes active.
            MotionEvent.ACTION_DOWN -> {
                for (handler in gestureHandlers) {
                    handler.onDown(x, y)
                }
                tapDetector.onDown(x, y)
            }

            MotionEvent.ACTION_MOVE -> {
                val activeHandler = activeHandler
                if (activeHandler != null) {
                    activeHandler.onMove(x, y)
                    return true
                } else if (activeHandler == null) {
                    // 遍历手势处理者，找到下一个目标手势处理者
                    val nextActiveHandler: GestureHandler? = gestureHandlers.firstOrNull { it.hitTest(x, y) }
                    this.activeHandler = nextActiveHandler
                    nextActiveHandler?.onStart(x, y)
                    if (nextActiveHandler != null) {
                        return true
                    }
                }
            }

            // This drops any queued single tap and ends the active drag through onUp, so seek
            // still commits its position and brightness and volume still get their end callbacks.
            MotionEvent.ACTION_CANCEL -> {
                tapDetector.onCancel(x, y)
                activeHandler?.onUp(x, y)
                activeHandler = null
            }

            // A finished drag never reaches the tap detector, so drags never count as taps;
            // otherwise the tap detector decides between a single and a double tap.
            MotionEvent.ACTION_UP -> {
                val activeHandler = activeHandler
                if (activeHandler != null) {
                    activeHandler.onUp(x, y)
                    this.activeHandler = null
                } else {
                    tapDetector.onUp(x, y)
                }
            }
        }
        return false
    }

    /**
     * The view's screen rect is rebuilt on each call because the view can move. Rect.contains
     * includes the left and top edges and excludes the right and bottom edges.
     */
    override fun isTouchInside(event: MotionEvent): Boolean {
        // 判断手势是否落在 View 的逻辑位置内
        view.getLocationOnScreen(location)
        hitRect.set(location[0], location[1],
                location[0] + view.width,
                location[1] + view.height)
        return hitRect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    /**
     * 设置触摸是否可用
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    val isEnabled: Boolean
        get() = enabled

    /**
     * 设置长按是否可用
     */
    fun setLongPressEnabled(enabled: Boolean) {
        this.longPressEnabled = enabled
    }

    val isLongPressEnabled: Boolean
        get() = longPressEnabled

    /**
     * The contains checks keep a handler from being added twice. Re-enabling after disabling
     * appends the handler to the end of the list, which lowers its priority; the volume and
     * brightness setters behave the same way.
     */
    fun setSeekEnabled(enable: Boolean) {
        if (enable) {
            if (gestureHandlers.contains(seekGesture)) return

            gestureHandlers.add(seekGesture)
        } else {
            if (!gestureHandlers.contains(seekGesture)) return

            gestureHandlers.remove(seekGesture)
        }
    }

    fun setVolumeEnabled(enable: Boolean) {
        if (enable) {
            if (gestureHandlers.contains(volumeGesture)) return

            gestureHandlers.add(volumeGesture)
        } else {
            if (!gestureHandlers.contains(volumeGesture)) return

            gestureHandlers.remove(volumeGesture)
        }
    }

    fun setBrightnessEnabled(enable: Boolean) {
        if (enable) {
            if (gestureHandlers.contains(brightnessGesture)) return

            gestureHandlers.add(brightnessGesture)
        } else {
            if (!gestureHandlers.contains(brightnessGesture)) return

            gestureHandlers.remove(brightnessGesture)
        }
    }

    /**
     * 手势处理者接口
     */
    private interface GestureHandler {

        /**
         * 开始触屏操作
         */
        fun onDown(x: Float, y: Float)

        /**
         * 触屏操作开始
         */
        fun onStart(x: Float, y: Float)

        /**
         * 触屏操作移动
         */
        fun onMove(x: Float, y: Float)

        /**
         * 触屏操作结束
         */
        fun onUp(x: Float, y: Float)

        /**
         * 判断当前操作是否应由该手势处理
         */
        fun hitTest(x: Float, y: Float): Boolean
    }

    /**
     * The down point comes from ACTION_DOWN, and the last point is tracked from onStart on; onMove
     * turns successive points into per-move deltas for onDrag.
     */
    private abstract class BaseGestureHandler : GestureHandler {
        private var downX = 0f
        private var downY = 0f
        private var startX = 0f
        private var startY = 0f
        private var lastX = 0f
        private var lastY = 0f

        override fun onStart(x: Float, y: Float) {
            startX = x
            startY = y
            lastX = x
            lastY = y
        }

        override fun onMove(x: Float, y: Float) {
            onDrag(x, y, x - lastX, y - lastY)
            lastX = x
            lastY = y
        }

        abstract fun onDrag(x: Float, y: Float, deltaX: Float, deltaY: Float)

        /**
         * The down point is zeroed after a gesture; the next ACTION_DOWN sets it again before any
         * hitTest runs.
         */
        override fun onUp(x: Float, y: Float) {
            downX = 0f
            downY = 0f
        }

        override fun onDown(x: Float, y: Float) {
            downX = x
            downY = y
        }

        fun getDownX() = downX

        fun getDownY() = downY
    }

    /**
     * This adds a screen-space rect of the view: subclasses decide eligibility once at down and
     * decide triggering on each move against that rect.
     */
    private abstract class ViewGestureHandler(private val view: View) : BaseGestureHandler() {

        private val location = IntArray(2)
        private val hitRect = Rect()

        /**
         * The rect is refreshed before testing, so a view that moved since the down is measured at
         * its current place.
         */
        override fun hitTest(x: Float, y: Float): Boolean {
            updateHitRect()
            return isTriggered(x, y, hitRect)
        }

        abstract fun isTriggered(x: Float, y: Float, viewRectInScreen: Rect): Boolean

        abstract fun updateEligibility(x: Float, y: Float, viewRectInScreen: Rect)

        override fun onDown(x: Float, y: Float) {
            super.onDown(x, y)
            updateHitRect()
            updateEligibility(x, y, hitRect)
        }

        private fun updateHitRect() {
            view.getLocationOnScreen(location)
            hitRect.set(location[0], location[1],
                    location[0] + view.width,
                    location[1] + view.height)
        }

        fun getView() = view
    }

    /**
     * 轻点手势检测
     */
    private abstract class TapDetector(context: Context) {

        private val pressTimeout: Long // 点击、双击的超时间隔
        private val touchSlop: Int // 滑动阈值

        init {
            // config_shortAnimTime is a framework integer in milliseconds; here it sets the window
            // in which a second tap counts as a double tap.
            pressTimeout = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            val vc = ViewConfiguration.get(context)
            touchSlop = vc.scaledTouchSlop
        }

        private var downX = 0f
        private var downY = 0f

        /**
         * The pending flag marks a scheduled single tap; run reports the tap only if cancel has
         * not cleared the flag first.
         */
        private val pressRunnable = object : Runnable {

            private var pending = false

            val isPending: Boolean
                get() = pending

            fun schedule() {
                MainThread.getMainHandler2().postDelayed(this, pressTimeout)
                pending = true
            }

            fun cancel() {
                MainThread.getMainHandler2().removeCallbacks(this)
                pending = false
            }

            override fun run() {
                if (pending) onSingleTap()
                pending = false
            }
        }

        fun onDown(x: Float, y: Float) {
            downX = x
            downY = y
        }

        fun onUp(x: Float, y: Float) {
            // An UP more than one slop from its down point on either axis is not a tap and leaves
            // any queued single tap in place.
            if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                return
            }

            // 轻点手势
            if (pressRunnable.isPending) {
                // 达到双击条件
                pressRunnable.cancel()
                // A second tap inside the timeout removes the queued single tap, so a double tap
                // yields only onDoubleTap.
                onDoubleTap()
            } else {
                // On a first tap, onSingleTap fires on the main handler after pressTimeout unless
                // a second tap or a cancel arrives first.
                pressRunnable.schedule()
            }
        }

        /**
         * A queued single tap is dropped here so a cancelled touch cannot report one.
         */
        fun onCancel(x: Float, y: Float) {
            if (pressRunnable.isPending) {
                pressRunnable.cancel()
            }
        }

        abstract fun onSingleTap()

        abstract fun onDoubleTap()
    }
}
