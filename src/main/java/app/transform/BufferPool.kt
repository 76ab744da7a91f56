/*
 * Reuses byte arrays by exact length so repeated frame work need not allocate new ones. obtain
 * takes a recycled array of the requested size, or allocates one, and tracks it as in use unless
 * the caller asks to keep it; release moves a tracked buffer to the recycled list, and clear
 * forgets both lists. The byte totals beside each list exist only for logStats.
 */
package app.transform

import com.syvonix.lib.applet.client.FinAppTrace
import java.util.LinkedList

class BufferPool {

    private var inUseBytes = 0L
    private var recycledBytes = 0L

    private val inUse = LinkedList<PooledBuffer>()
    private val recycled = LinkedList<PooledBuffer>()

    /**
     * Example: with recycled arrays of 100 and 200 bytes, obtain(200, false) reuses the 200-byte
     * one, so recycledBytes drops by 200 and inUseBytes rises by 200.
     */
    fun obtain(length: Int, keep: Boolean): PooledBuffer {
        val buffer = recycled.firstOrNull {
            it.data.size == length
        }?.also {
            recycled.remove(it)
            recycledBytes -= it.data.size
        } ?: PooledBuffer(ByteArray(length))

        buffer.keep = keep

        if (!buffer.keep) {
            buffer.inUse = true
            inUse.add(buffer)
            inUseBytes += buffer.data.size
        }

        return buffer
    }

    fun clear() {
        inUse.clear()
        inUseBytes = 0L
        recycled.clear()
        recycledBytes = 0L
    }

    fun release(buffer: PooledBuffer) {
        // Kept buffers were never tracked. The early return for an already released buffer stops a
        // second release from counting its bytes twice.
        if (buffer.keep) return
        if (!buffer.inUse) {
            return
        }

        inUse.remove(buffer)
        inUseBytes -= buffer.data.size
        buffer.inUse = false

        recycled.add(buffer)
        recycledBytes += buffer.data.size
    }

    fun logStats() {
        FinAppTrace.d(
            TAG,
            "showLog InUsing(${inUse.size} - ${ByteSizeFormatter.formatBytes(inUseBytes)}) " +
                "Recycled(${recycled.size} - ${ByteSizeFormatter.formatBytes(recycledBytes)})"
        )
    }

    class PooledBuffer(
        val data: ByteArray,
        var inUse: Boolean = false,
        var keep: Boolean = false
    )

    companion object {
        private val TAG = BufferPool::class.java.simpleName
    }

    private object ByteSizeFormatter {
        fun formatBytes(bytes: Long): String {
            val kB = 1024L // 1 kilobyte
            val mB = 1024L * 1024L // 1 megabyte

            return when {
                bytes < kB -> "$bytes bytes"
                // Division truncates, so 1536 bytes prints as "1 kb" and 3 MB plus one byte as "3
                // mb".
                bytes in kB until mB -> "${bytes / kB} kb"
                else -> "${bytes / mB} mb"
            }
        }
    }

}
