/*
 * Wraps an OkHttp response body so each read through its source reports the running byte count to
 * a ProgressListener, while length and type pass straight through.
 */
package app.util

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

class ProgressResponseBody(
    private val responseBody: ResponseBody,
    private val progressListener: ProgressListener
) :
    ResponseBody() {
    private var bufferedSource: BufferedSource? = null
    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun source(): BufferedSource {
        // Built once and cached, so repeated source() calls share one buffer and one running
        // total.
        if (bufferedSource == null) bufferedSource = Okio.buffer(source(responseBody.source()))
        return bufferedSource!!
    }

    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            var totalBytesRead = 0L
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // The source returns the number of bytes read, or -1 if it is exhausted.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0L
                // Example: reads of 8192, 8192 and 100 bytes, then -1, report 8192, 16384, 16484,
                // and 16484 with done true; the length is -1 if undeclared.
                progressListener.onProgress(
                    totalBytesRead,
                    responseBody.contentLength(),
                    bytesRead == -1L
                )
                return bytesRead
            }
        }
    }

}
