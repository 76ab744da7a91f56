package storeserver

import android.content.ComponentName
import android.os.Binder
import android.os.Looper
import example.HostApp
import app.store3.StoreProvider
import app.util.AppletStorageHelper
import app.util.Callback
import app.util.FileUtil
import app.util.UrlUtils
import app.util.unzip
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/**
 * The example host app's set-up (see [example.HostApp]) with the stand-in server's port; Robolectric
 * is first told what to answer the SDK's bind to its own AIDL service with, as Android would.
 */
open class StoreTestApp : HostApp() {

    override fun onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(ComponentName(this, "AppletService"), Binder())
        super.onCreate()
    }
}

/** The same app with its store at a port where no server listens. */
class DownStoreTestApp : StoreTestApp() {

    override fun onCreate() {
        val port = System.getProperty("store.port")
        System.setProperty("store.port", DOWN_PORT.toString())
        super.onCreate()
        System.setProperty("store.port", port)
    }

    companion object {
        val DOWN_PORT = ServerSocket(0).use { it.localPort }
    }
}

/**
 * downloadApplets against the stand-in store server: the sample applet's info, the framework and
 * both packages are fetched and checked, and an unknown applet or a server that is down ends in the
 * SDK's error; offline bundles of the sample are installed before the start meets the licence gate.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class StoreDownloadTest {

    private open class Result<T> : FinSimpleCallback<T>() {
        @Volatile var value: String? = null
        override fun onSuccess(result: T?) { value = "success $result" }
        override fun onError(code: Int, error: String?) { value = "error $code" }

        /** Runs the main looper until the outcome is heard, for at most a minute. */
        fun await(): String {
            val end = System.currentTimeMillis() + 60_000
            while (value == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            return value.toString()
        }
    }

    private fun download(appId: String, storePort: Int = port): String {
        val result = Result<List<AppletDownLoadInfo>>()
        FinAppClient.appletApiManager.downloadApplets(RuntimeEnvironment.getApplication(), "http://127.0.0.1:$storePort", listOf(appId), result)
        return result.await()
    }

    /** The stores outlive each test's application, so each test starts with no applet recorded. */
    @Before
    fun forgetApplets() {
        StoreProvider.getOrCreate(RuntimeEnvironment.getApplication()).appletStore.clearAll()
    }

    @Test
    fun downloadsTheSampleApplet() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("success " + listOf(AppletDownLoadInfo("demo-applet", true, true)), download("demo-applet"))

        assertTrue(AppletStorageHelper.hasFramework(app, "example", "1.0.0"))
        val record = StoreProvider.getOrCreate(app).appletStore.load("demo-applet")!!
        assertEquals("1.0.0", record.frameworkVersion)
        assertEquals(listOf("__APP__", "sub1"), record.packages.map { it.name })

        val archives = AppletStorageHelper.getArchivePath(app, "example", "demo-applet", "release", record.version, record.fileMd5)
        val dest = AppletStorageHelper.getMiniAppDir(app, "example", record.frameworkVersion, "demo-applet")
        for (pkg in record.packages) {
            val zip = File(archives, pkg.filename!!)
            assertEquals(pkg.fileMd5, FileUtil.getMd5(zip))
            var unzipped = false
            unzip(zip.path, dest.path, UrlUtils.encode("miniprogramdemo-applet"), null, object : Callback {
                override fun onStarted() {}
                override fun onSuccess() { unzipped = true }
                override fun onFailure(msg: String) {}
            })
            assertTrue(unzipped)
        }
        for (path in SAMPLE_FILES) {
            assertTrue(path, File(dest, path).isFile)
        }
    }

    @Test
    fun aBatchOfThreeOnAFreshInstallIsAnsweredOncePerApplet() {
        val ids = listOf("demo-applet", "demo-applet-2", "demo-whole")
        val answers = mutableListOf<List<AppletDownLoadInfo>?>()
        val result = object : Result<List<AppletDownLoadInfo>>() {
            override fun onSuccess(result: List<AppletDownLoadInfo>?) { answers += result; super.onSuccess(result) }
        }
        FinAppClient.appletApiManager.downloadApplets(RuntimeEnvironment.getApplication(), "http://127.0.0.1:$port", ids, result)
        assertTrue(result.await().startsWith("success"))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, answers.size)
        assertEquals(ids.map { AppletDownLoadInfo(it, true, true) }, answers[0]!!.sortedBy { it.appId })
    }

    @Test
    fun theHostSearchesTheStoreAndParsesAQrCode() {
        val found = Result<SearchAppletResponse>()
        FinAppClient.appletApiManager.searchApplet(SearchAppletRequest("http://127.0.0.1:$port", "whole"), found)
        assertEquals("success " + SearchAppletResponse(1, listOf(SearchAppletResponse.AppletItem("demo-whole",
            "Demo Whole Applet", "", "The stand-in store server's whole-zip sample applet", "whole-group"))), found.await())
        val parsed = Result<ParsedAppletInfo?>()
        FinAppClient.appletApiManager.parseAppletInfoFromWXQrCode("https://example.com/app?codeId=demo-applet-code&path=pages/logs/logs",
            "http://127.0.0.1:$port", parsed)
        assertEquals("success " + ParsedAppletInfo("demo-applet", "pages/logs/logs", null), parsed.await())
    }

    @Test
    fun offlineBundlesOfTheSampleAreInstalledBeforeTheLicenceGate() {
        val app = RuntimeEnvironment.getApplication()
        val dir = Files.createTempDirectory("offline").toFile()
        val (framework, applet) = server.writeOfflineBundles(dir, "demo-applet")
        val result = Result<String>()
        val request = IFinAppletRequest.fromAppId("demo-applet").setOfflineParams(framework.path, applet.path)
        FinAppClient.appletApiManager.startApplet(app, request, result)
        assertEquals("error 10000", result.await())
        dir.deleteRecursively()

        assertTrue(AppletStorageHelper.hasFramework(app, "example", "1.0.0"))
        val record = StoreProvider.getOrCreate(app).appletStore.load("demo-applet")!!
        assertEquals("1.0.0", record.frameworkVersion)
        assertEquals(listOf("__APP__", "sub1"), record.packages.map { it.name })
        val dest = AppletStorageHelper.getMiniAppDir(app, "example", "1.0.0", "demo-applet")
        for (path in SAMPLE_FILES) {
            assertTrue(path, File(dest, path).isFile)
        }
    }

    @Test
    fun anUnknownAppletEndsInTheSdkError() {
        assertEquals("error 9997", download("no-such-applet"))
    }

    @Test
    @Config(application = DownStoreTestApp::class)
    fun aServerThatIsDownEndsInTheSdkError() {
        assertEquals("error 9999", download("demo-applet", DownStoreTestApp.DOWN_PORT))
    }

    companion object {
        private lateinit var server: StoreServer
        private var port = 0
        private val SAMPLE_FILES = listOf("app-config.json", "app-service.js", "pages/index/index.html",
            "pages/logs/logs.html", "sub1/pages/detail/detail.html")

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StoreServer(0)
            port = server.start()
            // Read by StoreTestApp when Robolectric creates it for each test.
            System.setProperty("store.port", port.toString())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty("store.port")
        }
    }
}
