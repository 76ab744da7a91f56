/*
 * Drives a casting device picker: a bottom or right-side sheet lists DLNA media renderers found by
 * a shared cast handler, and tapping one casts the current video to it. init registers this object
 * as the handler's device listener and action callback target, and ties it to the activity
 * lifecycle. createDevicesPopup then builds the sheet and must come before showPopup, which opens
 * the sheet and starts a device search. Found devices gather in devices, are split by a persisted
 * list of previously connected ids, and are rebuilt into devicesUIItems for the adapter. The
 * casting device is kept in the companion, and a cast success records it in history, updates the
 * bottom bar and starts a repeating timer.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.display.NumberUtils
import app.display.StringUtils
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ThemeRes
import app.ids.ViewIds
import app.util.FinTimer
import app.util.MainThread
import app.util.PreferenceDelegate
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.drakeet.multitype.MultiTypeAdapter
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.cast.DLNACastHandlerHelper
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.DLNACastEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPauseEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPlayEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNASeekToEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAStopEventListener
import com.syvonix.lib.applet.media.video.cast.listener.OnCastMediaDeviceRegistryListener
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import app.lifecycle.LifecycleCallback

/**
 * Lifecycle callbacks bind, unbind and release the cast handler, and device-registry callbacks
 * keep the device list current; all casting status display goes through castBBarUIController.
 */
class CastPopupUIController(
    val context: Context,
    val castBBarUIController: CastingBottomBarUIController
) : LifecycleCallback, OnCastMediaDeviceRegistryListener {
    /**
     * Local asset page that the tips button opens in WebViewActivity.
     */
    private val CAST_TIPS_PATH = "file:///android_asset/web/cast/cast_tips.html"
    private val mAdapter = MultiTypeAdapter()
    /**
     * Mixed rows of CastTitleItem and CastDeviceItem; configView gives this list to the adapter,
     * and both list builders clear and refill it in place before notifying.
     */
    private val devicesUIItems: MutableList<Any> = mutableListOf()
    /**
     * Discovered devices, deduplicated with contains in onDeviceAdded, so equality of
     * CastMediaDevice decides what counts as a duplicate.
     */
    private val devices: MutableList<CastMediaDevice> = mutableListOf()
    /**
     * onDeviceAdded keeps only devices whose deviceType equals this value and ignores all others.
     */
    private val DEVICE_TYPE = "MediaRenderer"
    /**
     * Null until createDevicesPopup runs; showBottomSheet and dismissBottomSheet do nothing while
     * it is null.
     */
    private var bottomVSheet: BottomSheet? = null

    private var rv_fin_cast_devices: RecyclerView? = null
    /**
     * True selects the bottom theme and layout; false selects the right-side sheet, where the tips
     * button also closes the popup.
     */
    private var isBottom = true

    private var videoData: VideoData? = null

    private var appConfig: AppConfig? = null
    /**
     * Persisted through PreferenceDelegate, so ids of devices that once cast successfully outlive
     * this controller and decide the grouping in groupDevice.
     */
    private var historyConnectedDeviceIds: List<String> by PreferenceDelegate(
        context,
        "cast-historyConnectedDeviceIds",
        emptyList()
    )

    /**
     * Runs each time a sheet is built, because iniView calls it with the newly inflated
     * RecyclerView.
     */
    private fun configView() {
        rv_fin_cast_devices?.let {
            it.layoutManager =
                LinearLayoutManager(it.context)
            // Click handler for a device row: shows the connecting state, marks the row, arms the
            // position sync, then casts and closes the popup.
            mAdapter.register(
                CastDeviceItem::class.java,
                CastDeviceItemViewBinder {
                    //加载

                    castBBarUIController.castConnectingUIShow()
                    castBBarUIController.setCastingStatusViewHide(false, true)

                    FinAppTrace.d(TAG, "cast:videoSrc :${videoData?.src}")
                    it.selected = true
                    // Lets the next playCallBack seek the renderer to the stored playback
                    // position.
                    isNeedSynchronized = true
                    val videoPath = getVideoPath()
                    // Set before the cast starts, because its callbacks may arrive inside cast():
                    // onSuccess reads castingDev to record the device in history, onFailed clears it.
                    castingDev = it.device
                    DLNACastHandlerHelper.getDLNACastHandler()
                        .cast(it.device, CastVideo(videoPath, videoData?.name ?: "Video"))
                    dismissPopup()
                }
            )
            mAdapter.register(CastTitleItem::class.java, CastTitleItemViewBinder())
            mAdapter.items = devicesUIItems
            it.adapter = mAdapter

            // Fills the list at once so the sheet shows a title before any device arrives.
            initListData()
        }
    }

    /**
     * Builds a new sheet on each call and replaces bottomVSheet; both branches inflate a layout,
     * wire it through iniView and disable dragging.
     */
    private fun createVerticalBottomSheet(isBottom: Boolean = true) {

        if (isBottom) {
            bottomVSheet = BottomSheet.Builder(context, ThemeRes.BOTTOM).apply {
                val bottomView = LayoutInflater.from(context).inflate(LayoutIds.CAST_POPUP_BOTTOM, null)
                iniView(bottomView)
                setView(bottomView)
                enableDrag(false)
            }.create()
        } else {
            bottomVSheet = BottomSheet.Builder(context, ThemeRes.RIGHT).apply {
                val rightView = LayoutInflater.from(context).inflate(LayoutIds.CAST_POPUP_RIGHT, null)
                iniView(rightView)
                isRight(true)
                enableDrag(false)
                setView(rightView)
            }.create()
        }

    }

    private fun dismissBottomSheet() {
        // Closes the sheet through its back-press handling, then tells the action listener that
        // the popup is hidden.
        bottomVSheet?.run {
            onBackPressed().also { actionListener?.onPopupHide() }
        }
    }

    private fun dismissPopup() {
        dismissBottomSheet()
    }


    /**
     * Web URLs are returned unchanged; other sources are resolved to an absolute path through
     * appConfig, giving "" when appConfig is null or getLocalFile returns null. videoData must
     * already be set, since videoData!! throws otherwise.
     */
    private fun getVideoPath(): String {

        return if (StringUtils.isWebUrl(videoData?.src)) {
            videoData!!.src
        } else appConfig?.getLocalFile(context, videoData!!.src)?.absolutePath
            ?: ""
    }

    val TAG = "CastPopupUIController"

    /**
     * Started when a cast succeeds or the activity resumes, and stopped in onStop and quitCast.
     */
    internal val finTimer = FinTimer()

    private val repeatListener = CastPopupRepeatListener(this)

    /**
     * Splits devices into two buckets by whether their id is in the persisted history; for
     * example, history [a] with devices a and b gives is_connected=[a] and can_connect=[b]. A
     * bucket with no devices is absent from the map, hence the emptyList fallbacks in callers.
     */
    private fun groupDevice(): Map<String, List<CastMediaDevice>> {
        val grouped = mutableMapOf<String, MutableList<CastMediaDevice>>()

        devices.forEach {

            val key = if (historyConnectedDeviceIds.contains(it.id)) {
                IS_CONNECTED_KEY
            } else {
                CAN_CONNECT_KEY
            }
            grouped.getOrPut(key, ::mutableListOf).add(it)
        }

        return grouped
    }

    /**
     * The parameter is the inflated sheet layout in either mode; the !! calls require both layouts
     * to contain the close and tips views.
     */
    private fun iniView(rightView: View) {

        rv_fin_cast_devices = rightView.findViewById(ViewIds.RV_FIN_CAST_DEVICES)
        rightView.findViewById<View>(ViewIds.FIN_CAST_CLOSE)!!.setOnClickListener {
            dismissPopup()
        }
        rightView.findViewById<View>(ViewIds.FIN_CAST_TIPS)!!.setOnClickListener {
            if (!isBottom) {
                dismissPopup()
            }
            WebViewActivity.start(
                context,
                CAST_TIPS_PATH,
                context.getString(StringIds.CAST_TIPS)
            )
        }
        configView()
    }

    private val IS_CONNECTED_KEY = "is_connected"
    private val CAN_CONNECT_KEY = "can_connect"
    /**
     * Builds the first contents when a sheet is created, even before it is attached; its titles
     * are created with true where prepareData passes false, and with no devices it shows the
     * can-connect title.
     */
    private fun initListData() {
        devicesUIItems.clear()
        if (devices.isEmpty()) {
            devicesUIItems.add(CastTitleItem(context.getString(StringIds.CAST_TITLE_CAN_CONNECT), true))
        } else {

            val grouped = groupDevice()
            val connectedDevies = grouped[IS_CONNECTED_KEY] ?: emptyList()
            val canConnectedDevices = grouped[CAN_CONNECT_KEY] ?: emptyList()

            // The three conditions exclude each other, and with devices present at least one
            // bucket is non-empty, so exactly one branch runs.
            if (connectedDevies.isEmpty() && canConnectedDevices.isNotEmpty()) {
                devicesUIItems.add(CastTitleItem(context.getString(StringIds.CAST_TITLE_CAN_CONNECT), true))
                canConnectedDevices.forEach {
                    devicesUIItems.add(CastDeviceItem(it.name, it))
                }
            }
            if (connectedDevies.isNotEmpty() && canConnectedDevices.isEmpty()) {
                devicesUIItems.add(CastTitleItem(context.getString(StringIds.CAST_TITLE_NEAR_CONNECTED), false))
                connectedDevies.forEach {
                    // Flags the row whose id matches the shared casting device.
                    devicesUIItems.add(CastDeviceItem(it.name, it, castingDev?.id == it.id))
                }
                devicesUIItems.add(CastTitleItem(context.getString(StringIds.CAST_TITLE_CAN_CONNECT_OTHER), true))
            }
            if (connectedDevies.isNotEmpty() && canConnectedDevices.isNotEmpty()) {
                devicesUIItems.add(CastTitleItem(context.getString(StringIds.CAST_TITLE_NEAR_CONNECTED), false))
                connectedDevies.forEach {
                    devicesUIItems.add(CastDeviceItem(it.name, it, castingDev?.id == it.id))
                }
                devicesUIItems.add(CastTitleItem(context.getString(StringIds.CAST_TITLE_CAN_CONNECT_OTHER), true))
                canConnectedDevices.forEach {
                    devicesUIItems.add(CastDeviceItem(it.name, it))
                }
            }

        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Uses attachment of the RecyclerView to a window as the visibility test, so it is false
     * before the first sheet is shown.
     */
    private fun isPopupShowing(): Boolean = rv_fin_cast_devices?.isAttachedToWindow == true

    /**
     * Forwards to the bottom bar, synchronized on this controller like the other callbacks and
     * startTimer.
     */
    @Synchronized
    internal fun pauseCallBack() {
        castBBarUIController.onCastPause()
    }

    /**
     * Seeks first if a sync is pending, then updates the bottom bar.
     */
    @Synchronized
    internal fun playCallBack() {
        startSynchronizePosition()
        castBBarUIController.onCastPlay()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun prepareData() {
        if (!isPopupShowing()) {
            return
        }
        devicesUIItems.clear()
        if (devices.isEmpty()) {
            devicesUIItems.add(CastTitleItem(context.getString(StringIds.CAST_TITLE_NO_DEV_TO_CON), false))
        } else {

            val grouped = groupDevice()
            val connectedDevies = grouped[IS_CONNECTED_KEY] ?: emptyList()
            val canConnectedDevices = grouped[CAN_CONNECT_KEY] ?: emptyList()

            if (connectedDevies.isEmpty() && canConnectedDevices.isNotEmpty()) {
                devicesUIItems.add(CastTitleItem(context.getString(StringIds.CAST_TITLE_CAN_CONNECT), false))
                canConnectedDevices.forEach {
                    devicesUIItems.add(CastDeviceItem(it.name, it))
                }
            }
            if (connectedDevies.isNotEmpty() && canConnectedDevices.isEmpty()) {
                devicesUIItems.add(CastTitleItem(context.getString(StringIds.CAST_TITLE_NEAR_CONNECTED), false))
                connectedDevies.forEach {
                    devicesUIItems.add(CastDeviceItem(it.name, it, castingDev?.id == it.id))
                }
                devicesUIItems.add(CastTitleItem(context.getString(StringIds.CAST_TITLE_NO_OTHER_DEV), false))
            }
            if (connectedDevies.isNotEmpty() && canConnectedDevices.isNotEmpty()) {
                devicesUIItems.add(CastTitleItem(context.getString(StringIds.CAST_TITLE_NEAR_CONNECTED), false))
                connectedDevies.forEach {
                    devicesUIItems.add(CastDeviceItem(it.name, it, castingDev?.id == it.id))
                }
                devicesUIItems.add(CastTitleItem(context.getString(StringIds.CAST_TITLE_CAN_CONNECT_OTHER), false))
                canConnectedDevices.forEach {
                    devicesUIItems.add(CastDeviceItem(it.name, it))
                }
            }

        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Keeps showPopup from starting a second search; only onStop resets it.
     */
    private var isSearching = false

    private var actionListener: CastingUIActionListener? = null
    /**
     * Ends the loading state: clears the flag on existing titles, then rebuilds the list. It is
     * posted 10000 ms after a sheet is built and cancelled when a matching device arrives first.
     */
    private var endRunnable = Runnable {
        FinAppTrace.d(TAG, "endRunnable")
        devicesUIItems.forEach {
            if (it is CastTitleItem) {
                it.loading = false
            }
        }
        prepareData()
    }

    private fun showBottomSheet() {
        // isShowing == false is false when the sheet is null, so nothing shows before
        // createDevicesPopup.
        if (bottomVSheet?.isShowing == false) {
            actionListener?.onPopupShow()
            bottomVSheet?.show()
        }

    }

    /**
     * Seeks only when a device click armed the flag and the stored position exceeds 1000; a
     * position of 500 skips the seek and keeps the flag for a later call, while 5000 seeks and
     * clears it.
     */
    private fun startSynchronizePosition() {
        if (isNeedSynchronized) {
            val position = NumberUtils.orZero(videoData?.position).toLong()
            if (position > 1000) {
                DLNACastHandlerHelper.getDLNACastHandler().seekTo(position)
                isNeedSynchronized = false
            }
        }
    }


    /**
     * Written by the device click and read in playCallBack.
     */
    @Volatile
    private var isNeedSynchronized = false

    /**
     * Uses repeatListener, which holds a reference to this controller.
     */
    @Synchronized
    private fun startTimer() {
        finTimer.startTimer(1000, -1, repeatListener)
    }

    @Synchronized
    internal fun stopCallBack() {
        castBBarUIController.onCastStop()
    }

    /**
     * Stores the video, builds the sheet and restarts the end-of-loading timer, removing any
     * pending post first so only one is queued.
     */
    fun createDevicesPopup(isBottom: Boolean = true, videoData: VideoData) {
        this.isBottom = isBottom
        this.videoData = videoData
        createVerticalBottomSheet(isBottom)
        MainThread.getMainHandler2().removeCallbacks(endRunnable)
        MainThread.getMainHandler2().postDelayed(endRunnable, 10000)
    }

    /**
     * Only a FinAppHomeActivity context supplies appConfig and registers this controller as a
     * lifecycle observer; with any other context, local video paths resolve to "".
     */
    fun init() {
        FinAppTrace.d(TAG, "init  ${hashCode()}")
        if (context is FinAppHomeActivity) {
            appConfig = context.finAppletContainer.appConfig
            context.lifecycleRegistry.addObserver(this)
        }
        DLNACastHandlerHelper.run {
            getDLNACastHandler().init(context)
            getDLNACastHandler().registerDeviceListener(this@CastPopupUIController)
            // Listeners are passed in the order cast, pause, play, seek, stop; only the cast
            // listener changes state, and the rest only log.
            getDLNACastHandler().registerActionCallbacks(object : DLNACastEventListener {

                override fun onFailed(exception: String?) {
                    //取消加载
                    castingDev = null
                    castBBarUIController.castFailedUIShow()
                    FinAppTrace.d(
                        TAG,
                        "DLNACastEventListener  src:${videoData?.src}.u onFailed : $exception"
                    )
                }

                override fun onSuccess(desc: String?) {
                    FinAppTrace.d(TAG, "DLNACastEventListener onSuccess : $desc")
                    MainThread.getMainHandler2().postDelayed({ }, 300)
                    // Depends on castingDev having been set before cast in the device click
                    // handler.
                    castingDev?.let {
                        // Copies, appends once and reassigns the whole list so the delegate's
                        // setter stores it.
                        val addList = historyConnectedDeviceIds.toMutableList()
                        if (!addList.contains(it.id)) {
                            addList.add(it.id)
                            historyConnectedDeviceIds = addList
                        }
                    }

                    castBBarUIController.castingUIShow()
                    startTimer()
                }
            }, object : DLNAPauseEventListener {
                override fun onFailed(exception: String?) {
                    FinAppTrace.d(TAG, "DLNAPauseEventListener onFailed : $exception")
                }

                override fun onSuccess(desc: Void?) {
                    FinAppTrace.d(TAG, "DLNAPauseEventListener onSuccess : $desc")
                }
            }, object : DLNAPlayEventListener {
                override fun onFailed(exception: String?) {
                    FinAppTrace.d(TAG, "DLNAPlayEventListener onFailed : $exception")
                }

                override fun onSuccess(desc: Void?) {
                    FinAppTrace.d(TAG, "DLNAPlayEventListener onSuccess : $desc")
                }
            }, object : DLNASeekToEventListener {
                override fun onFailed(exception: String?) {
                    FinAppTrace.d(TAG, "DLNASeekToEventListener onFailed : $exception")
                }

                override fun onSuccess(desc: Long?) {
                    FinAppTrace.d(TAG, "DLNASeekToEventListener onSuccess : $desc")
                }
            }, object : DLNAStopEventListener {
                override fun onFailed(exception: String?) {
                    FinAppTrace.d(TAG, "DLNAStopEventListener onFailed : $exception")

                }

                override fun onSuccess(desc: Void?) {
                    FinAppTrace.d(TAG, "DLNAStopEventListener onSuccess : $desc")
                }
            })
            // Binds only after the device listener and callbacks are registered.
            getDLNACastHandler().bindCastService(context)
        }
    }

    override fun onDestroy() {
        FinAppTrace.d(TAG, "onDestroy")
        DLNACastHandlerHelper.getDLNACastHandler().release()
        super.onDestroy()
    }

    override fun onDeviceAdded(device: CastMediaDevice) {
        FinAppTrace.d(
            TAG,
            "  ${hashCode()}" + "  onDeviceAdded  : ${device.name}"
                    + "  {}  ${device.id}"
                    + "  {}  ${device.deviceType} "
        )
        // Removing endRunnable here ends the loading phase at the first accepted device.
        if (!devices.contains(device) && device.deviceType == DEVICE_TYPE) {
            devices.add(device)
            MainThread.getMainHandler2().removeCallbacks(endRunnable)
            prepareData()
        }

    }

    override fun onDeviceRemoved(device: CastMediaDevice) {
        FinAppTrace.d(TAG, "onDeviceRemoved:${device.name}")
        if (devices.isNotEmpty()) {
            devices.remove(device)
            prepareData()
        }
    }

    override fun onDeviceUpdated(device: CastMediaDevice) {
        FinAppTrace.d(TAG, "onDeviceUpdated:${device.name}")

    }


    override fun onPause() {
        super.onPause()
        FinAppTrace.d(TAG, "onPause")
    }

    /**
     * Restarts the timer even when no cast is active, and binds again the service that onStop
     * unbound.
     */
    override fun onResume() {
        super.onResume()
        startTimer()
        FinAppTrace.d(TAG, "onResume")
        DLNACastHandlerHelper.getDLNACastHandler().bindCastService(context)

    }

    override fun onStart() {
        super.onStart()
        FinAppTrace.d(TAG, "onStart")
    }

    override fun onStop() {
        super.onStop()
        // A failed unbind is logged and does not prevent the timer from stopping below.
        try {
            DLNACastHandlerHelper.getDLNACastHandler().unbindCastService(context)

        } catch (e: Exception) {
            e.printStackTrace()
            FinAppTrace.d(TAG, "onStop:${e.message} ")
        }

        FinAppTrace.d(TAG, "onStop")
        finTimer.stopTimer()
        FinAppTrace.d(TAG, "stopTimer 2")
        // Lets the next showPopup search again.
        isSearching = false
    }

    /**
     * Clearing the shared device stops rows from being flagged as casting and keeps a later
     * success from recording it.
     */
    fun quitCast() {
        castingDev = null
        finTimer.stopTimer()
    }

    fun setOnCastingUIActionListener(actionListener: CastingUIActionListener) {
        this.actionListener = actionListener
    }

    /**
     * The search starts 1000 ms after showing, at most once until onStop resets isSearching.
     */
    fun showPopup() {
        showBottomSheet()
        MainThread.getMainHandler2().postDelayed({
            if (!isSearching) {
                DLNACastHandlerHelper.getDLNACastHandler().searchDevice()
                FinAppTrace.d(TAG, "searchDevice")
                isSearching = true
            }
        }, 1000)

    }

    companion object {
        /**
         * A companion property, so every controller instance shares one value; set by the device
         * click, cleared on cast failure and in quitCast.
         */
        var castingDev: CastMediaDevice? = null
    }
}
