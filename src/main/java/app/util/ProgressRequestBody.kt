/*
 * Wraps a request body so that each write to the outgoing sink reports progress to a
 * ProgressListener2. Length and content type are taken from the wrapped body.
 */
package app.util

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

class ProgressRequestBody(private val requestBody: RequestBody, private val progressListener: ProgressListener2) : RequestBody() {

    private fun wrapSink(sink: Sink): Sink {
        return object : ForwardingSink(sink) {
            private var bytesWritten: Long = 0
            private var totalBytes: Long = 0

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                // The total is read once, on the first write.
                if (totalBytes == 0L) {
                    totalBytes = contentLength()
                }
                // For a 10000-byte body written in chunks of 8192 and 1808 bytes, the listener
                // gets (8192, 10000, false) and then (10000, 10000, true).
                bytesWritten += byteCount
                // 通过匿名内部类的方式回调上传进度
                progressListener.onProgress(bytesWritten, totalBytes, bytesWritten == totalBytes)
            }
        }
    }

    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun writeTo(sink: BufferedSink) {
        val wrapSink = wrapSink(sink)
        val bufferedSink = Okio.buffer(wrapSink)
        requestBody.writeTo(bufferedSink)
        // Flushing pushes bytes still held in the buffer through the wrapper, so the final
        // progress call fires.
        bufferedSink.flush()
    }
}
