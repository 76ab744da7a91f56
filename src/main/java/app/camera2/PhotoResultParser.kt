package app.camera2

import android.content.Intent
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import java.io.File

/** Reads the file the camera screen (EasyCameraActivity) captured from its result intent. */
object PhotoResultParser {
    fun parse(data: Intent?): File? =
        data?.getStringArrayListExtra(EasyCameraActivity.RESULT_PATHS)?.firstOrNull()?.let { File(it) }
}
