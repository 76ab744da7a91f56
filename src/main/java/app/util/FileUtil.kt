package app.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/**
 * File helpers for applet packages, temp files and the public media directories.
 */
object FileUtil {

    /**
     * Deletes the file or the whole directory tree at path. A null or missing path does nothing.
     */
    fun deleteRecursively(path: String?) {
        if (path.isNullOrEmpty()) {
            return
        }
        File(path).deleteRecursively()
    }

    /**
     * Writes the stream to the file at path, creating its parent directories, and closes the
     * stream. False when the stream is null or writing fails.
     */
    fun copyStreamToFile(input: InputStream?, path: String?): Boolean {
        if (input == null || path.isNullOrEmpty()) {
            StreamCloser.close(input)
            return false
        }
        var output: FileOutputStream? = null
        return try {
            val target = File(path)
            target.parentFile?.mkdirs()
            output = FileOutputStream(target)
            input.copyTo(output)
            output.flush()
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } finally {
            StreamCloser.close(input, output)
        }
    }

    /**
     * Copies the file at srcPath to dstPath, overwriting it. False when the source is missing or
     * the copy fails.
     */
    fun copyFile(srcPath: String?, dstPath: String?): Boolean {
        if (srcPath.isNullOrEmpty() || dstPath.isNullOrEmpty()) {
            return false
        }
        val src = File(srcPath)
        if (!src.isFile) {
            return false
        }
        if (src.canonicalPath == File(dstPath).canonicalPath) {
            return true
        }
        return copyStreamToFile(FileInputStream(src), dstPath)
    }

    /**
     * The lower-case hex MD5 of the file's bytes, or "" when the file cannot be read.
     */
    fun getMd5(file: File?): String {
        if (file == null || !file.isFile) {
            return ""
        }
        var input: InputStream? = null
        return try {
            val digest = MessageDigest.getInstance("MD5")
            input = FileInputStream(file)
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
            digest.digest().joinToString("") { String.format("%02x", it) }
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        } finally {
            StreamCloser.close(input)
        }
    }

    /**
     * The file's text as UTF-8, or "" when it cannot be read.
     */
    fun readFileToString(file: File?): String {
        if (file == null || !file.isFile) {
            return ""
        }
        return try {
            file.readText(Charsets.UTF_8)
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * The file's bytes, or null when it cannot be read.
     */
    fun readFileBytes(file: File?): ByteArray? {
        if (file == null || !file.isFile) {
            return null
        }
        return try {
            file.readBytes()
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * True when the bytes start with the GIF signature "GIF8".
     */
    fun isGif(bytes: ByteArray?): Boolean {
        return bytes != null && bytes.size >= 4 &&
                bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte() &&
                bytes[2] == 'F'.code.toByte() && bytes[3] == '8'.code.toByte()
    }

    /**
     * The extension of the path's last segment with its dot, for example ".jpg" for
     * "a/b.jpg?x=1"; "" when there is none.
     */
    fun getFileExtension(path: String?): String {
        if (path.isNullOrEmpty()) {
            return ""
        }
        val name = path.substringBefore("?").substringAfterLast("/")
        val index = name.lastIndexOf('.')
        return if (index < 0 || index == name.length - 1) "" else name.substring(index)
    }

    /**
     * The size in bytes of the file at path; 0 when it does not exist.
     */
    fun getFileSize(path: String?): Long {
        if (path.isNullOrEmpty()) {
            return 0
        }
        return File(path).length()
    }

    /**
     * The file URI string of a local path, for example "file:///data/x" for "/data/x".
     */
    fun getPathUriString(path: String): String {
        return Uri.fromFile(File(path)).toString()
    }

    /**
     * The local file path behind a file or content URI. A content URI without one (a document
     * picker's) gives the URI followed by its display name, which is unique per URI and still
     * carries the extension; null when neither is known.
     */
    fun getPathFromUri(context: Context, uri: Uri?): String? {
        if (uri == null) {
            return null
        }
        if ("file".equals(uri.scheme, true)) {
            return uri.path
        }
        if ("content".equals(uri.scheme, true)) {
            return queryColumn(context, uri, MediaStore.MediaColumns.DATA)
                ?: queryColumn(context, uri, OpenableColumns.DISPLAY_NAME)?.let { "$uri/$it" }
        }
        return null
    }

    private fun queryColumn(context: Context, uri: Uri, name: String): String? = try {
        context.contentResolver.query(uri, arrayOf(name), null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(name)
            if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * A content URI for the file through the SDK's FileProvider, whose authority is the host
     * package name plus ".fileprovider".
     */
    fun getFileProviderUri(context: Context, file: File): Uri {
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }

    /**
     * The MIME type of a content URI from its resolver, or of any other URI from its extension.
     */
    fun getMimeType(context: Context, uri: Uri): String? {
        if ("content".equals(uri.scheme, true)) {
            return context.contentResolver.getType(uri)
        }
        val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        if (extension.isNullOrEmpty()) {
            return null
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
    }

    /**
     * Copies the file into a public directory such as DCIM or Downloads and makes it visible to
     * the media store. From Android Q on it is inserted through MediaStore under the directory's
     * name, into the collection that takes that directory (Downloads for Download, else the one of
     * its type); before that it is copied into the directory and scanned. False when it fails.
     */
    fun saveToPublicDirectory(
        context: Context,
        file: File,
        publicDir: File,
        fileName: String,
        mimeType: String
    ): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = context.contentResolver
            val relativePath = publicDir.absolutePath
                .substringAfter(android.os.Environment.getExternalStorageDirectory().absolutePath)
                .trim('/')
            val collection = when {
                relativePath.substringBefore('/') == android.os.Environment.DIRECTORY_DOWNLOADS ->
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI
                mimeType.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                mimeType.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
            }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            }
            val uri = try {
                resolver.insert(collection, values)
            } catch (e: Exception) {
                // A collection refuses a folder it does not take.
                e.printStackTrace()
                null
            } ?: return false
            return try {
                val output = resolver.openOutputStream(uri) ?: return false
                output.use { out -> FileInputStream(file).use { it.copyTo(out) } }
                true
            } catch (e: Exception) {
                e.printStackTrace()
                resolver.delete(uri, null, null)
                false
            }
        }
        val target = File(publicDir, fileName)
        if (!copyFile(file.absolutePath, target.absolutePath)) {
            return false
        }
        android.media.MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf(mimeType), null)
        return true
    }

    /**
     * Writes the bitmap to the file in the given format and quality. False when writing fails.
     */
    fun saveBitmap(file: File, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): Boolean {
        var output: FileOutputStream? = null
        return try {
            file.parentFile?.mkdirs()
            output = FileOutputStream(file)
            bitmap.compress(format, quality, output)
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } finally {
            StreamCloser.close(output)
        }
    }

    /**
     * Decodes the image at srcPath at 1/inSampleSize of its width and height and writes it to
     * dstPath. False when the image cannot be decoded or written.
     */
    fun scaleAndSaveBitmap(srcPath: String, dstPath: String, format: Bitmap.CompressFormat, inSampleSize: Int): Boolean {
        val options = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
        val bitmap = BitmapFactory.decodeFile(srcPath, options) ?: return false
        return saveBitmap(File(dstPath), bitmap, format, 100)
    }

    /**
     * Re-encodes the image at srcPath with the given quality (0..100, clamped) and writes it to
     * dstPath. False when the image cannot be decoded or written.
     */
    fun compressImageFile(srcPath: String, dstPath: String, format: Bitmap.CompressFormat, quality: Int): Boolean {
        val bitmap = BitmapFactory.decodeFile(srcPath) ?: return false
        return saveBitmap(File(dstPath), bitmap, format, quality.coerceIn(0, 100))
    }
}
