package barcode

import android.util.Base64
import org.json.JSONObject

/** Builds the scan result the page receives. */
object BarcodeResultHelper {

    fun createResultJson(text: String?, format: String, raw: ByteArray?): JSONObject = JSONObject()
        .put("result", text)
        .put("scanType", format)
        .put("charSet", "utf-8")
        .put("rawData", Base64.encodeToString(raw ?: text.orEmpty().toByteArray(), Base64.NO_WRAP))
}
