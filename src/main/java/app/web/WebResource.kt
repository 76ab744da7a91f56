package app.web

import android.webkit.WebResourceResponse
import java.io.File
import java.net.URLConnection

/**
 * A local file served to a web view in place of a URL it cannot load itself.
 */
class WebResource(val file: File) {

    val mimeType: String? = URLConnection.guessContentTypeFromName(file.name)

    fun toResponse() = WebResourceResponse(mimeType, null, file.inputStream())
}
