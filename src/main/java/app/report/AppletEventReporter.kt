/*
 * Forwards applet report events to a remote reporting API that is reached through the applet's
 * FinAppHomeActivity. Every insert method takes the same path: it looks up the activity by
 * appletId, stops if there is none or if its mFinAppInfo.appType is not "release", then passes
 * invokeAidlServerApi a name string and a lambda. That lambda calls one record method on its
 * parameter, filling blank caller values from mFinAppInfo. Any Exception thrown by that call is
 * printed and swallowed. The query, bulk insert and save methods store or return nothing.
 */
package app.report

import app.display.StringUtils
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.main.AppContextHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * Holds no state of its own; each call reads the activity and its mFinAppInfo fresh, so two calls
 * with the same appletId can report different fallback values if AppContextHolder returns a
 * different activity in between.
 */
class AppletEventReporter : ReportEventDao {

    /**
     * Sends recordPerformance under the name "recordAppletCloseEvent"; event, eventTime,
     * eventValue and path are forwarded exactly as given, after the seven shared fields.
     */
    override fun insertTimedEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isDalnoDex: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        event: Long,
        eventTime: Long,
        eventValue: Long,
        path: String
    ) {
        // The lookup uses appletId as given, before the empty-string fallback further down, so the
        // appId fallback only takes effect after an activity was already found for that same
        // appletId. A null result ends the method silently.
        val activity = AppContextHolder.getActivity(appletId) as FinAppHomeActivity?
        if (activity != null) {
            // The lambda captures this reference, and its fields are read when the lambda runs,
            // not at this point.
            val mFinAppInfo = activity.mFinAppInfo
            // Kotlin != on strings compares content and is case-sensitive, so only the exact value
            // "release" continues; any other appType returns here with nothing sent. The appType
            // forwarded below therefore comes from the field that just matched "release".
            if (mFinAppInfo.appType != "release") {
                return
            }
            // The string names the report event, and the lambda gets the remote API as its
            // parameter. Each insert* is sent as the record* that the main process turns back into
            // the same insert* (AppletServiceImpl); framework version and organId have no place in
            // that call.
            activity.invokeAidlServerApi("recordAppletCloseEvent") {
                // Only the remote call sits inside this try; the activity lookup, the cast and the
                // release check run before it, so a failure there reaches the caller instead of
                // being printed.
                try {
                    // StringUtils.ifEmptyOrElse is given each string argument with the matching
                    // mFinAppInfo field as its lambda. A negative sequence is replaced by
                    // mFinAppInfo.sequence: -1 sends the app's sequence, while 0 and above are
                    // sent unchanged. The gray flag always comes from mFinAppInfo, and the
                    // isDalnoDex argument is not read.
                    it.recordPerformance(
                        StringUtils.ifEmptyOrElse(appletId) { mFinAppInfo.appId },
                        StringUtils.ifEmptyOrElse(apiUrl) {
                            // The elvis makes this lambda yield "" when finStoreConfig or its
                            // apiServer is null, so it never yields null.
                            mFinAppInfo.finStoreConfig?.apiServer ?: ""
                        },
                        mFinAppInfo.appType,
                        if (sequence < 0) mFinAppInfo.sequence else sequence,
                        mFinAppInfo.isDalnoDex,
                        mFinAppInfo.appTitle,
                        StringUtils.ifEmptyOrElse(appletVersion) { mFinAppInfo.appVersion },
                        event,
                        eventTime,
                        eventValue,
                        path
                    )
                } catch (e: Exception) {
                    // The failure is only printed; the caller gets no signal and the event is not
                    // retried or kept.
                    e.printStackTrace()
                }
                // null is the lambda's last expression and so its result; whatever the record call
                // returns is dropped.
                null
            }
        }
    }

    /**
     * Sent as recordAppEvent, using the same release check and fallbacks as
     * insertTimedEvent. desc and status pass through unchanged.
     */
    override fun insertLaunchEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isDalnoDex: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        status: Long
    ) {
        // Same lookup, release gate and fallbacks as insertTimedEvent; only the name string, the
        // record method and the two trailing values differ.
        val activity = AppContextHolder.getActivity(appletId) as FinAppHomeActivity?
        if (activity != null) {
            val mFinAppInfo = activity.mFinAppInfo
            if (mFinAppInfo.appType != "release") {
                return
            }
            // The name string and the record method here are chosen independently, so changing one
            // does not change the other.
            activity.invokeAidlServerApi("recordSandboxCrashEvent") {
                try {
                    // Argument order is appId, api server, appType, sequence, the mFinAppInfo
                    // flag, appTitle and version, then desc and status; reordering desc and status
                    // would still compile only if the remote method's parameter types allowed it.
                    it.recordAppEvent(
                        StringUtils.ifEmptyOrElse(appletId) { mFinAppInfo.appId },
                        StringUtils.ifEmptyOrElse(apiUrl) {
                            mFinAppInfo.finStoreConfig?.apiServer ?: ""
                        },
                        mFinAppInfo.appType,
                        if (sequence < 0) mFinAppInfo.sequence else sequence,
                        mFinAppInfo.isDalnoDex,
                        mFinAppInfo.appTitle,
                        StringUtils.ifEmptyOrElse(appletVersion) { mFinAppInfo.appVersion },
                        desc,
                        status
                    )
                } catch (e: Exception) {
                    // Printed and swallowed as in the other insert methods.
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sent as recordStartEvent, with the same release check and fallbacks. desc and
     * status pass through unchanged.
     */
    override fun insertExitEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isDalnoDex: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        status: Long
    ) {
        // Lookup and release gate as above; this event goes out through recordStartEvent with the
        // same nine-argument layout as insertLaunchEvent.
        val activity = AppContextHolder.getActivity(appletId) as FinAppHomeActivity?
        if (activity != null) {
            val mFinAppInfo = activity.mFinAppInfo
            if (mFinAppInfo.appType != "release") {
                return
            }
            // The lambda parameter is the remote API object handed over by invokeAidlServerApi.
            activity.invokeAidlServerApi("recordAppletStartFailEvent") {
                try {
                    it.recordStartEvent(
                        StringUtils.ifEmptyOrElse(appletId) { mFinAppInfo.appId },
                        StringUtils.ifEmptyOrElse(apiUrl) {
                            mFinAppInfo.finStoreConfig?.apiServer ?: ""
                        },
                        mFinAppInfo.appType,
                        if (sequence < 0) mFinAppInfo.sequence else sequence,
                        mFinAppInfo.isDalnoDex,
                        mFinAppInfo.appTitle,
                        StringUtils.ifEmptyOrElse(appletVersion) { mFinAppInfo.appVersion },
                        desc,
                        status
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sent as recordEvent, with an empty page path.
     */
    override fun insertSessionEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isDalnoDex: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        eventType: String,
        eventName: String,
        eventValue: Long,
        payload: String
    ) {
        // The method's own eventType, eventName, eventValue and payload follow the fixed empty
        // string; no page path is taken from the caller.
        val activity = AppContextHolder.getActivity(appletId) as FinAppHomeActivity?
        if (activity != null) {
            val mFinAppInfo = activity.mFinAppInfo
            if (mFinAppInfo.appType != "release") {
                return
            }
            activity.invokeAidlServerApi("recordApmMonitorEvent") {
                try {
                    // The eighth argument is the literal "", followed by eventType, eventName,
                    // eventValue and payload in that order; inserting a caller value would shift
                    // all four.
                    it.recordEvent(
                        StringUtils.ifEmptyOrElse(appletId) { mFinAppInfo.appId },
                        StringUtils.ifEmptyOrElse(apiUrl) {
                            mFinAppInfo.finStoreConfig?.apiServer ?: ""
                        },
                        mFinAppInfo.appType,
                        if (sequence < 0) mFinAppInfo.sequence else sequence,
                        mFinAppInfo.isDalnoDex,
                        mFinAppInfo.appTitle,
                        StringUtils.ifEmptyOrElse(appletVersion) { mFinAppInfo.appVersion },
                        "",
                        eventType,
                        eventName,
                        eventValue,
                        payload
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sent as recordLoadEvent. The five page fields after the version are passed in this order:
     * pageLoadTime, desc, pageId, startType, path.
     */
    override fun insertPageEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isDalnoDex: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageLoadTime: Long,
        desc: String,
        pageId: Long,
        startType: String,
        path: String
    ) {
        // Lookup and release gate as above before any page data is read.
        val activity = AppContextHolder.getActivity(appletId) as FinAppHomeActivity?
        if (activity != null) {
            val mFinAppInfo = activity.mFinAppInfo
            if (mFinAppInfo.appType != "release") {
                return
            }
            activity.invokeAidlServerApi("recordAppletStartEvent") {
                try {
                    // Sequence example: a caller sequence of 3 is sent as 3, 0 is sent as 0, and
                    // -5 is replaced by mFinAppInfo.sequence.
                    it.recordLoadEvent(
                        StringUtils.ifEmptyOrElse(appletId) { mFinAppInfo.appId },
                        StringUtils.ifEmptyOrElse(apiUrl) {
                            mFinAppInfo.finStoreConfig?.apiServer ?: ""
                        },
                        mFinAppInfo.appType,
                        if (sequence < 0) mFinAppInfo.sequence else sequence,
                        mFinAppInfo.isDalnoDex,
                        mFinAppInfo.appTitle,
                        StringUtils.ifEmptyOrElse(appletVersion) { mFinAppInfo.appVersion },
                        pageLoadTime,
                        desc,
                        pageId,
                        startType,
                        path
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sent as recordPageEvent. pageId, pagePath and salvationStage pass through unchanged.
     */
    override fun insertAppEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isDalnoDex: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        salvationStage: Long
    ) {
        // Lookup and release gate as above; pageId here is a String, unlike the Long pageId of
        // insertPageEvent.
        val activity = AppContextHolder.getActivity(appletId) as FinAppHomeActivity?
        if (activity != null) {
            val mFinAppInfo = activity.mFinAppInfo
            if (mFinAppInfo.appType != "release") {
                return
            }
            activity.invokeAidlServerApi("recordPageShowEvent") {
                try {
                    // This call and the one in insertErrorEvent take identical arguments and
                    // differ only in the record method and name string, so a change to one
                    // argument list should be checked against the other.
                    it.recordPageEvent(
                        StringUtils.ifEmptyOrElse(appletId) { mFinAppInfo.appId },
                        StringUtils.ifEmptyOrElse(apiUrl) {
                            mFinAppInfo.finStoreConfig?.apiServer ?: ""
                        },
                        mFinAppInfo.appType,
                        if (sequence < 0) mFinAppInfo.sequence else sequence,
                        mFinAppInfo.isDalnoDex,
                        mFinAppInfo.appTitle,
                        StringUtils.ifEmptyOrElse(appletVersion) { mFinAppInfo.appVersion },
                        pageId,
                        pagePath,
                        salvationStage
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sent as recordExitEvent. The arguments match insertAppEvent.
     */
    override fun insertErrorEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isDalnoDex: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        salvationStage: Long
    ) {
        // Lookup and release gate as above.
        val activity = AppContextHolder.getActivity(appletId) as FinAppHomeActivity?
        if (activity != null) {
            val mFinAppInfo = activity.mFinAppInfo
            if (mFinAppInfo.appType != "release") {
                return
            }
            activity.invokeAidlServerApi("recordPageHideEvent") {
                try {
                    // Arguments are built exactly as in insertAppEvent, including the sequence and
                    // api server fallbacks.
                    it.recordExitEvent(
                        StringUtils.ifEmptyOrElse(appletId) { mFinAppInfo.appId },
                        StringUtils.ifEmptyOrElse(apiUrl) {
                            mFinAppInfo.finStoreConfig?.apiServer ?: ""
                        },
                        mFinAppInfo.appType,
                        if (sequence < 0) mFinAppInfo.sequence else sequence,
                        mFinAppInfo.isDalnoDex,
                        mFinAppInfo.appTitle,
                        StringUtils.ifEmptyOrElse(appletVersion) { mFinAppInfo.appVersion },
                        pageId,
                        pagePath,
                        salvationStage
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sent as recordPageRender. Here a null appVersion becomes "" inside the version
     * lambda, and url, desc and timestamp pass through unchanged.
     */
    override fun insertNetworkEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isDalnoDex: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        timestamp: Long
    ) {
        // Lookup and release gate as above.
        val activity = AppContextHolder.getActivity(appletId) as FinAppHomeActivity?
        if (activity != null) {
            val mFinAppInfo = activity.mFinAppInfo
            if (mFinAppInfo.appType != "release") {
                return
            }
            activity.invokeAidlServerApi("recordAccessExceptionEvent") {
                try {
                    // Only this method adds an elvis to the version lambda; in the others, that
                    // lambda returns mFinAppInfo.appVersion as it is.
                    it.recordPageRender(
                        StringUtils.ifEmptyOrElse(appletId) { mFinAppInfo.appId },
                        StringUtils.ifEmptyOrElse(apiUrl) {
                            mFinAppInfo.finStoreConfig?.apiServer ?: ""
                        },
                        mFinAppInfo.appType,
                        if (sequence < 0) mFinAppInfo.sequence else sequence,
                        mFinAppInfo.isDalnoDex,
                        mFinAppInfo.appTitle,
                        StringUtils.ifEmptyOrElse(appletVersion) { mFinAppInfo.appVersion ?: "" },
                        url,
                        desc,
                        timestamp
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Returns null for every apiServer and idx; the insert methods send events straight to the
     * remote API, so this class has none to return.
     */
    override fun queryEvents(apiServer: String, idx: Int): List<ReportEvent>? {
        return null
    }

    /**
     * The list is not read or sent; only the single-event insert methods reach the remote API.
     */
    override fun insertEvents(apiServer: String, events: List<ReportEvent>) {
    }

    /**
     * The callback is not invoked or stored.
     */
    override fun <T : ReportEventDao.ReportEventEntity> saveEvent(callback: T) {
    }

    companion object
}
