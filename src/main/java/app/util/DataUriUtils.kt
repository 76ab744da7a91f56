/*
 * Converts between base64 image data URIs, decoded files and PNG bitmaps. isDataUri decides
 * whether extractBase64 returns a payload or an empty string. saveBase64ToFile turns a payload
 * into file bytes, and bitmapToDataUri builds a PNG URI that isDataUri accepts.
 */
package app.util

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object DataUriUtils {

    fun extractBase64(url: String?): String {
        return if (isDataUri(url)) {
            // Takes everything after the first ";base64,", so "data:image/png;base64,AAAA" yields
            // "AAAA".
            url!!.substringAfter(";base64,")
        } else {
            ""
        }
    }

    fun isDataUri(url: String?): Boolean {
        // True only when the text before "base64," starts with "data:image/" and contains a
        // semicolon. "data:image/png;base64,..." passes and "data:text/plain;base64,..." fails.
        return !url.isNullOrBlank()
                && url.substringBefore("base64,").startsWith("data:image/")
                && url.substringBefore("base64,").contains(";")
    }

    fun saveBase64ToFile(base64String: String?, filePath: String?): File? {
        if (base64String.isNullOrBlank() || filePath.isNullOrBlank()) return null
        val file = File(filePath)
        var os: FileOutputStream? = null
        try {
            // The file is created before decoding, so an empty file can remain on disk when
            // decoding throws and null is returned.
            if (!file.exists()) {
                file.createNewFile()
            }
            val bytes = Base64.decode(base64String, Base64.DEFAULT)
            os = FileOutputStream(file)
            os.write(bytes)
            return file
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            StreamCloser.close(os)
        }
        return null
    }

    fun bitmapToDataUri(bitmap: Bitmap?): String? {
        if (bitmap == null) return null
        val bos = ByteArrayOutputStream()
        var base64: String? = null
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
            bos.flush()
            bos.close()
            // NO_WRAP keeps line breaks out of the URI, and toByteArray still returns the bytes
            // after the stream is closed.
            base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                bos.flush()
                bos.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return base64?.let { "data:image/png;base64," + it }
    }

}
