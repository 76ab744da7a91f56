/*
 * Downloads a URL into a file with OkHttp and reports the result through a FinCallback. download
 * checks its arguments and enqueues the request. DownloadResponseCallback then creates the
 * directory, streams the body to filePath/fileName and picks either success or an error code. The
 * codes are -1 to -3 for a blank url, path or name, -4 for a network failure, -5 when writing the
 * body failed and -6 for a non-200 status.
 */
package app.util

import app.display.sslSocketCompat
import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

class FileDownloader {

    /**
     * Built on the first download and reused by every later call on this instance, with each
     * timeout set to 100 seconds.
     */
    private val client: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
        builder.sslSocketCompat().build()
    }

    companion object {
        private const val TAG = "FileDownloader"
    }

    fun download(
        url: String?,
        filePath: String?,
        fileName: String?,
        callback: FinCallback<File>
    ) {
        if (url.isNullOrBlank()) {
            callback.onError(-1, "Url is $url")
            return
        }
        if (filePath.isNullOrBlank()) {
            callback.onError(-2, "File path is $filePath")
            return
        }
        if (fileName.isNullOrBlank()) {
            callback.onError(-3, "File name is $fileName")
            return
        }

        val request = Request.Builder()
            .url(url)
            .build()

        // enqueue returns at once, and the result arrives later on an OkHttp worker thread rather
        // than the caller's thread.
        client.newCall(request)
            .enqueue(DownloadResponseCallback(callback, filePath, fileName))
    }

    class DownloadResponseCallback(
        private val callback: FinCallback<File>,
        private val filePath: String,
        private val fileName: String
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            callback.onError(-4, e.message)
        }

        /**
         * Runs on an OkHttp worker thread, so both onSuccess and onError are invoked on that
         * thread as well.
         */
        override fun onResponse(call: Call, response: Response) {
            val dir = File(filePath)
            if (!dir.exists()) {
                try {
                    dir.mkdirs()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // A 404, for example, reports -6 with the server's reason phrase and closes the
            // response without creating the file, although the directory may already exist.
            if (response.code() != 200) {
                FinAppTrace.d(TAG, "statusCode : ${response.code()}")
                callback.onError(-6, response.message() ?: "")
                response.close()
                return
            }
            // Only set once the whole body has been written
            var file: File? = null
            var ins: InputStream? = null
            var os: FileOutputStream? = null
            try {
                ins = response.body()!!.byteStream()
                val target = File(filePath, fileName)
                os = FileOutputStream(target)
                val buffer = ByteArray(4096)
                var len = ins.read(buffer)
                // read returns -1 at the end of the stream, which ends the loop, and each chunk is
                // at most 4096 bytes.
                while (len >= 0) {
                    os.write(buffer, 0, len)
                    len = ins.read(buffer)
                }
                os.flush()
                file = target
            } catch (e: IOException) {
                // A failed read or write leaves file null, which gives -5 below, and a partly
                // written file may stay on disk.
                e.printStackTrace()
            } finally {
                StreamCloser.close(ins, os)
            }

            FinAppTrace.d(TAG, "statusCode : ${response.code()}")

            // The status is checked before the body is written. Only 200 counts as success, and
            // then only if the write finished.
            when (response.code()) {
                200 -> {
                    if (file == null) {
                        callback.onError(-5, "File is null")
                    } else {
                        callback.onSuccess(file)
                    }
                }
                else -> callback.onError(-6, response.message() ?: "")
            }
        }
    }
}
