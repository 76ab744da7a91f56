package app.display

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {

    /**
     * Creates the directory and its parents when missing. A null directory does nothing.
     */
    fun ensureDir(dir: File?) {
        if (dir != null && !dir.exists()) {
            dir.mkdirs()
        }
    }

    /**
     * Deletes every file or directory tree in the list. A null list does nothing.
     */
    fun deleteFiles(files: List<File>?) {
        files?.forEach { it.deleteRecursively() }
    }

    /**
     * The file when the filter accepts it and, for a directory, every file beneath it too;
     * otherwise null. A directory that still holds a file the filter keeps is therefore never
     * returned whole.
     */
    fun filterFile(file: File, filter: FileFilter): File? {
        return file.takeIf { it.walkTopDown().all { child -> filter.accept(child) } }
    }

    /**
     * The file's bytes as Base64 without line breaks, or "" when it cannot be read.
     */
    fun toBase64(file: File): String {
        return try {
            Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * A file extension for a MIME type the platform table may not know, for example "jpg" for
     * "image/jpeg"; "bin" for any other type.
     */
    fun getFileExtension(mimeType: String?): String {
        return when (mimeType?.substringBefore(";")?.trim()?.lowercase()) {
            "image/jpeg", "image/jpg", "image/pjpeg" -> "jpg"
            "image/png" -> "png"
            "image/gif" -> "gif"
            "image/webp" -> "webp"
            "image/bmp" -> "bmp"
            "image/svg+xml" -> "svg"
            "audio/mpeg", "audio/mp3" -> "mp3"
            "audio/aac" -> "aac"
            "audio/wav", "audio/x-wav" -> "wav"
            "video/mp4" -> "mp4"
            "video/quicktime" -> "mov"
            "application/pdf" -> "pdf"
            "application/json" -> "json"
            "application/zip" -> "zip"
            "application/msword" -> "doc"
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "docx"
            "application/vnd.ms-excel" -> "xls"
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx"
            "application/vnd.ms-powerpoint" -> "ppt"
            "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> "pptx"
            "text/plain" -> "txt"
            "text/html" -> "html"
            "text/css" -> "css"
            "text/javascript", "application/javascript" -> "js"
            else -> "bin"
        }
    }

    /**
     * Re-encodes the image at srcPath in format, lowering the quality step by step until it fits
     * in maxSize bytes (or the quality reaches 10), and writes it to dstPath, which may be the
     * same file. False when the image cannot be decoded or written.
     */
    fun compressImage(srcPath: String, dstPath: String, format: Bitmap.CompressFormat, maxSize: Long): Boolean {
        val bitmap = BitmapFactory.decodeFile(srcPath) ?: return false
        val output = ByteArrayOutputStream()
        var quality = 100
        bitmap.compress(format, quality, output)
        while (output.size() > maxSize && quality > 10) {
            quality -= 10
            output.reset()
            bitmap.compress(format, quality, output)
        }
        return try {
            FileOutputStream(dstPath).use { output.writeTo(it) }
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }
}
