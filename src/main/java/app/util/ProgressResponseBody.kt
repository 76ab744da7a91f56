package app.util

import c5.c_2
import c5.e_2
import c5.i_2
import c5.n_2
import c5.u_2
import r4.c0_2
import r4.g_2

class ProgressResponseBody(
    private val responseBody: g_2,
    private val progressListener: ProgressListener
) :
    g_2() {
    private var bufferedSource: e_2? = null
    override fun u(): Long {
        return responseBody.u()
    }

    override fun v(): c0_2? {
        return responseBody.v()
    }

    override fun w(): e_2 {
        // The wrapped source is created once and cached, so repeated calls share one counter and
        // bytes are never counted twice.
        if (bufferedSource == null) bufferedSource = n_2.b(source(responseBody.w()))
        return bufferedSource!!
    }

    private fun source(source: u_2): u_2 {
        return object : i_2(source) {
            var totalBytesRead = 0L
            override fun I(sink: c_2, byteCount: Long): Long {
                val bytesRead = super.I(sink, byteCount)
                // The source returns the number of bytes read, or -1 if it is exhausted.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0L
                // Reports on every call, including the final one with done true, where
                // totalBytesRead stays unchanged.
                progressListener.onProgress(
                    totalBytesRead,
                    responseBody.u(),
                    bytesRead == -1L
                )
                return bytesRead
            }
        }
    }

}
