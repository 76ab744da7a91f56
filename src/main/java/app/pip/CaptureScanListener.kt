/*
 * Media scan completion callback that only logs the scanned path and the resulting Uri under the
 * VideoPlayer tag.
 */
package app.pip

import android.media.MediaScannerConnection
import android.net.Uri
import com.syvonix.lib.applet.client.FinAppTrace

internal object CaptureScanListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        FinAppTrace.d("VideoPlayer", "capture scanFile(path=$path, scanUri=$uri)")
    }
}
