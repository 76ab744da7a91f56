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
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The example host app's set-up (see [example.HostApp]) with the stand-in server's port; Robolectric
 * is first told what to answer the SDK's bind to its own AIDL service with, as Android would.
 */
class StoreTestApp : HostApp() {

    override fun onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(ComponentName(this, "AppletService"), Binder())
        super.onCreate()
    }
}

/**
 * downloadApplets against the stand-in store server: the sample applet's info, the framework and
 * both packages are fetched and checked, and an unknown applet ends in the SDK's error.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class StoreDownloadTest {

    private class Result : FinSimpleCallback<List<AppletDownLoadInfo>>() {
        @Volatile var value: String? = null
        override fun onSuccess(result: List<AppletDownLoadInfo>?) { value = "success $result" }
        override fun onError(code: Int, error: String?) { value = "error $code" }
    }

    private fun download(appId: String): String {
        val app = RuntimeEnvironment.getApplication()
        val result = Result()
        FinAppClient.appletApiManager.downloadApplets(app, "http://127.0.0.1:$port", listOf(appId), result)
        val end = System.currentTimeMillis() + 60_000
        while (result.value == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result.value.toString()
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
        for (path in listOf("app-config.json", "app-service.js", "pages/index/index.html", "pages/logs/logs.html", "sub1/pages/detail/detail.html")) {
            assertTrue(path, File(dest, path).isFile)
        }
    }

    @Test
    fun anUnknownAppletEndsInTheSdkError() {
        assertEquals("error 9997", download("no-such-applet"))
    }

    companion object {
        private lateinit var server: StoreServer
        private var port = 0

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
