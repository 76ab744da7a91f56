package app.util

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UnZipTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private class Recorder : Callback {
        val events = mutableListOf<String>()
        override fun onStarted() { events += "started" }
        override fun onSuccess() { events += "success" }
        override fun onFailure(msg: String) { events += "failure" }
    }

    @Test
    fun unzipsAnEncryptedPackageAndRenamesFiles() {
        val source = tmp.newFile("app-service.js").apply { writeText("service") }
        val zipPath = File(tmp.root, "applet.zip").absolutePath
        ZipFile(zipPath, "secret".toCharArray()).addFile(source, ZipParameters().apply {
            isEncryptFiles = true
            encryptionMethod = EncryptionMethod.AES
        })
        val dest = tmp.newFolder("out")
        val recorder = Recorder()

        unzip(zipPath, dest.absolutePath, "secret", mapOf("app-service.js" to "service.js"), recorder)

        assertEquals(listOf("started", "success"), recorder.events)
        assertEquals("service", File(dest, "service.js").readText())
        assertEquals("service", File(dest, "app-service.js").readText())
    }

    @Test
    fun missingOrWrongPackagesFail() {
        val missing = Recorder()
        unzip(File(tmp.root, "none.zip").absolutePath, tmp.root.absolutePath, callback = missing)
        assertEquals(listOf("failure"), missing.events)

        val notZip = tmp.newFile("bad.zip").apply { writeText("not a zip") }
        val bad = Recorder()
        unzip(notZip.absolutePath, tmp.newFolder("bad").absolutePath, callback = bad)
        assertEquals(listOf("started", "failure"), bad.events)
    }
}
