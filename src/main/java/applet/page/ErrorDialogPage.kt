/*
 * Shows a startup failure and reports it. Construction runs onCreate at once, which on the UI
 * thread either builds a dialog or switches the loading page into its failure layout, then sends
 * the failure to the engine, the AIDL server and the event recorder. The dialog is kept in a field
 * so onContainerResume can show it again and onDestroy can drop it.
 */
package applet.page

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.ids.StringIds
import applet.state.AbsFinAppletState
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.eventRecorder

internal class ErrorDialogPage(
    activity: FinAppHomeActivity,
    private val error: Error,
    private val cancelable: Boolean
) : AbsFinAppletState(activity) {

    /**
     * title and message record what the current dialog was built with, so showErrorDialog can tell
     * whether it can be reused.
     */
    private var dialog: AlertDialog? = null
    private var title: String? = null
    private var message: String? = null

    init {
        onCreate()
    }

    override fun onContainerResume() {
        super.onContainerResume()
        dialog?.show()
    }

    override fun onCreate() {
        super.onCreate()
        val title = error.title
        val message = error.message
        activity.runOnUiThread {
            if (cancelable) {
                showErrorDialog(title, message)
            } else {
                loadingPage.loadingLayout.visibility = View.GONE
                capsuleView.setLoadingState(false, true)
                // Avoids showing the same text twice: title "Timeout", message "Network" and
                // errCode 3 give "Network(3)", while equal title and message give just "(3)".
                if (title != message) {
                    loadingPage.onLoadingFailure(title, message + "(${error.errCode})")
                } else {
                    loadingPage.onLoadingFailure(title, "(${error.errCode})")
                }
                loadingPage.failureLayout.visibility = View.VISIBLE
            }
            reportFailure(error.errCode, message)
        }
    }

    private fun reportFailure(errCode: Int, message: String) {
        engine.onFinAppletEvent("failure", null, 0, false, null)
        activity.invokeAidlServerApi("onAppFailure") {
            it.onAppletLoadFail(finAppInfo.appId, errCode, message)
        }
        eventRecorder.insertExitEvent(
            finAppInfo.appId ?: "",
            finAppInfo.appVersion ?: "",
            finAppInfo.sequence,
            finAppInfo.isDalnoDex,
            finAppInfo.frameworkVersion ?: "",
            finAppInfo.groupId ?: "",
            finAppInfo.finStoreConfig.apiServer,
            message,
            System.currentTimeMillis()
        )
    }

    private fun showErrorDialog(title: String, message: String) {
        // A dialog with the same title and message is reused; different text dismisses the old one
        // and builds a replacement before showing.
        if (dialog == null) {
            buildDialog(title, message)
        } else if (this.title != title || this.message != message) {
            dialog?.dismiss()
            buildDialog(title, message)
        }
        dialog?.show()
    }

    private fun buildDialog(title: String, message: String){
        this.title = title
        this.message = message
        // Back and outside taps cannot dismiss the dialog; its only button closes the applet
        // through the container.
        dialog =
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                    StringIds.confirm
                ) { _: DialogInterface?, _: Int -> finAppletContainer.closeApplet() }
                .setCancelable(false)
                .create()
    }

    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
        // Clearing the reference turns a later onContainerResume into a no-op.
        dialog = null
    }
}
