package storeserver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.webkit.WebView
import app.bridge.AidlServiceSession
import app.crash.ExceptionHandler
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog
import storeserver.AppletRun.idleUntil
import java.lang.reflect.Proxy

/** Performance records, APM events, the private report and crash recording of a started applet. */
class PerformanceReportTest : AppletTest() {

    private lateinit var activity: FinAppHomeActivity
    private lateinit var service: WebView
    private lateinit var bridge: IBridge

    @Before
    fun start() {
        activity = AppletRun.launch("demo-applet")
        AppletRun.startService(activity).let { service = it.first; bridge = it.second }
    }

    private fun call(id: Int, name: String, param: String): String {
        val head = "javascript:ServiceJSBridge.invokeCallbackHandler($id,"
        bridge.invoke(name, param, "$id")
        idleUntil { ScriptLogWebView.scripts.any { it.startsWith(head) } }
        return ScriptLogWebView.scripts.first { it.startsWith(head) }.removePrefix(head).removeSuffix(")")
    }

    @Test
    fun performancesReachTheHostAndTracedEventsGetTheirDuration() {
        val host = FinAppClient.getPerformanceManager("demo-applet")
        val heard = mutableListOf<Performance>()
        host.addPerformanceListener(mutableListOf("mark", "measure"), object : IAppletPerformanceManager.PerformanceListener {
            override fun onPerformanceEvents(performances: List<Performance>) { heard += performances }
        })
        bridge.invoke("addPerformance", """{"performances":[{"entryType":"mark","name":"a","startTime":5},
            {"entryType":"mark","name":"b","startTime":6}]}""", "1")
        idleUntil { heard.size == 2 }
        // Two overlapping traces of one name, told apart by their tags, each get their own duration.
        fun trace(start: Boolean, tag: String, time: Long) = Performance("measure", "load").apply { this.tag = tag; startTime = time }
            .let { if (start) host.traceEventStart(it) else host.traceEventEnd(it) }
        trace(true, "a", 100); trace(true, "b", 150); trace(false, "b", 400); trace(false, "a", 500)
        idleUntil { heard.size == 4 }
        assertEquals(listOf("a" to null, "b" to null), heard.take(2).map { it.name to it.duration })
        assertEquals(listOf("b 150+250", "a 100+400"), heard.drop(2).map { "${it.tag} ${it.startTime}+${it.duration}" })
        var list: List<Performance>? = null
        host.getPerformanceList(object : FinCallback<MutableList<Performance>> {
            override fun onSuccess(result: MutableList<Performance>) { list = result }
            override fun onError(code: Int, error: String?) = Unit
            override fun onProgress(status: Int, info: String?) = Unit
        })
        idleUntil { list != null }
        assertEquals(listOf("a", "b", "load", "load"), list!!.filter { it.entryType != "navigation" }.map { it.name })
    }

    @Test
    fun apmMonitorEventsAreAnsweredAndNeedAName() {
        assertEquals("{\"errMsg\":\"reportApmMonitor:ok\"}",
            call(2, "reportApmMonitor", """{"eventType":"custom","eventName":"tap","payload":{"x":1}}"""))
        assertEquals("{\"errMsg\":\"reportApmMonitor:fail\"}", call(3, "reportApmMonitor", """{"eventType":"custom"}"""))
    }

    @Test
    fun anAppletStartIsSentToTheStore() {
        AppletRun.loadPage(activity.finAppletContainer.foregroundPage!!.pageWebView, service)
        idleUntil { server.reportedEvents.any { it["appletId"].asString == "demo-applet" } }
        val event = server.reportedEvents.first { it["appletId"].asString == "demo-applet" }
        assertEquals("applet_start", event["eventType"].asString)
    }

    @Test
    fun inAnAppletProcessReportsGoToTheHostsRecorderOverTheBridge() {
        closeApplets()
        val app = RuntimeEnvironment.getApplication()
        var host: AidlServiceSession? = null
        app.bindService(Intent(app, FinAppAIDLService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) { host = AidlServiceSession.Stub.asInterface(binder) }
            override fun onServiceDisconnected(name: ComponentName?) = Unit
        }, Context.BIND_AUTO_CREATE)
        idleUntil { host != null }
        // The applet runs in :FinApp0; each call over its bridge runs in the host's process.
        val calls = mutableListOf<String>()
        val bridged = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AidlServiceSession::class.java)) { _, method, args ->
            calls += method.name + args.orEmpty().toList()
            ShadowApplication.setProcessName(app.packageName)
            try { method.invoke(host, *args.orEmpty()) } finally { ShadowApplication.setProcessName("${app.packageName}:FinApp0") }
        } as AidlServiceSession
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FinAppAIDLService::class.java),
            object : Binder() { override fun queryLocalInterface(descriptor: String) = bridged })
        ShadowApplication.setProcessName("${app.packageName}:FinApp0")
        try {
            val since = System.currentTimeMillis()
            start()
            AppletRun.loadPage(activity.finAppletContainer.foregroundPage!!.pageWebView, service)
            // The launch's page event is recorded by the host, whose private report sends it with
            // the time the launch took.
            fun sent() = server.reportedEvents.filter { it["createTime"].asLong >= since }
            idleUntil { sent().isNotEmpty() }
            val cost = Regex("cost\\W+(\\d+)").find(sent().first().toString())!!.groupValues[1].toLong()
            assertTrue("$cost", cost in 0..60_000)
            assertTrue(calls.toString(), calls.any { it.startsWith("recordLoadEvent[demo-applet") })
            call(4, "reportApmMonitor", """{"eventType":"custom","eventName":"tap"}""")
            assertTrue(calls.toString(), calls.any { it.startsWith("recordEvent[demo-applet") && "tap" in it })
        } finally {
            ShadowApplication.setProcessName(app.packageName)
        }
    }

    @Test
    fun aCrashInAnSdkClassIsRecorded() {
        assertSame(ExceptionHandler, Thread.getDefaultUncaughtExceptionHandler())
        fun crash(className: String) = Thread {
            throw IllegalStateException("boom").apply { stackTrace = arrayOf(StackTraceElement(className, "run", null, 1)) }
        }.apply { start(); join() }
        crash("java.lang.Object")
        crash(FinAppHomeActivity::class.java.name)
        val logs = ShadowLog.getLogsForTag("ExceptionHandler").map { it.msg }
        assertTrue(logs.contains("handleException firstAppletElement is null"))
        assertEquals(1, logs.count { it.startsWith("handleException java.lang.IllegalStateException: boom") })
    }
}
