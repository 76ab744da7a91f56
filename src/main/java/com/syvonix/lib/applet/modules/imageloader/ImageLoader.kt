package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.webkit.URLUtil
import app.util.DataUriUtils
import app.util.UrlUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Fetches images as local files off the main thread: network urls are downloaded once into the
 * cache (named by the url's md5), data URIs are decoded there, anything else is a file path.
 * Callbacks run on the loading thread.
 */
class ImageLoader private constructor(private val context: Context) {

    private val client by lazy { OkHttpClient() }

    private val dir: File
        get() = File(context.cacheDir, "imageloader").apply { mkdirs() }

    fun load(url: String?, callback: FileCallback) {
        thread {
            val file = try {
                fetch(url.orEmpty())
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (file != null) callback.onLoadSuccess(file) else callback.onLoadFailure()
        }
    }

    private fun fetch(url: String): File {
        val file = File(dir, UrlUtils.md5(url))
        if (URLUtil.isNetworkUrl(url)) {
            if (!file.exists()) {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body()
                    if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code()} $url")
                    val tmp = File.createTempFile(file.name, ".tmp", dir)
                    try {
                        tmp.outputStream().use { body.byteStream().copyTo(it) }
                        tmp.renameTo(file)
                    } finally {
                        tmp.delete()
                    }
                }
            }
            return file
        }
        if (DataUriUtils.isDataUri(url)) {
            return DataUriUtils.saveBase64ToFile(DataUriUtils.extractBase64(url), file.path)
                ?: throw IOException("Bad data uri")
        }
        return File(url).takeIf { it.isFile } ?: throw IOException("No file $url")
    }

    companion object {
        @Volatile
        private var instance: ImageLoader? = null

        fun get(context: Context): ImageLoader = instance ?: synchronized(this) {
            instance ?: ImageLoader(context.applicationContext).also { instance = it }
        }
    }
}
