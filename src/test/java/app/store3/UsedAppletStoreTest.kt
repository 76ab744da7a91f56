package app.store3

import com.syvonix.lib.applet.db.entity.FinApplet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UsedAppletStoreTest {

    private fun applet(id: String, used: Int) = FinApplet().apply {
        this.id = id
        numberUsed = used
        timeLastUsed = 1000L + used
    }

    @Test
    fun recordUsageKeepsOneEncryptedRecordPerAppletAndUser() {
        val app = RuntimeEnvironment.getApplication()
        val store = StoreProvider.getOrCreate(app).usedAppletStore

        store.recordUsage(applet("a1", 1), "u1")
        store.recordUsage(applet("a1", 2), "u1")
        store.recordUsage(applet("a1", 1), "u2")
        store.recordUsage(applet("b2", 5), "u1")

        val all = store.getAll().orEmpty()
        assertEquals(listOf("a1u1", "a1u2", "b2u1"), all.map { it.id + it.userId }.sorted())
        assertEquals(2, all.first { it.id == "a1" && it.userId == "u1" }.numberUsed)
        val onDisk = app.filesDir.walkTopDown().filter(File::isFile).joinToString { it.readText() }
        assertFalse(onDisk.contains("numberUsed"))

        store.removeWhere { it.id == "a1" && it.userId == "u1" }
        assertEquals(2, store.getAll().orEmpty().size)
        store.clear()
        assertEquals(0, store.getAll().orEmpty().size)
    }
}
