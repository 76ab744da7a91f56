/*
 * Holds one unzip request and carries it out with zip4j. start checks the paths, tells its own
 * callback it started, extracts, then tells the callbacks of every task stored under the same key
 * in unZipTasks. The key is toString, so requests differing only in callback share one list. Both
 * outcomes remove that key, so a later identical request starts again.
 */
package app.util

import app.display.copyForEachSafety
import com.syvonix.lib.applet.client.FinAppTrace
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import java.io.File

data class UnZipTask(
    val zipFilePath: String?,
    val destinationPath: String?,
    val password: String?,
    val renameFiles: Map<String, String>?,
    val callback: Callback?
) {

    /**
     * Each queued task's callback gets the message; errors handed to onError are only logged.
     */
    private fun notifyFailure(s:String){
        FinAppTrace.d("ZipUtil", "onFailure $this ${unZipTasks.size}")
        val key = this.toString()
        unZipTasks[key]?.copyForEachSafety(
            onEach = {
                it.callback?.onFailure(s)
            },
            onError = {
                FinAppTrace.e("ZipUtil", "onFailure copyForEachSafety onError $it")
            }
        )
        unZipTasks.remove(key)
    }

    private var startFailed = false

    /**
     * Only this task's own callback hears onStarted. If it throws, every task under the key is
     * failed, and startFailed makes start return before extraction.
     */
    private fun notifyStarted(){
        FinAppTrace.d("ZipUtil", "onStarted $this ${unZipTasks.size}")

        try{
            callback?.onStarted()
        }catch(e:Exception){
            e.printStackTrace()
            startFailed = true
            notifyFailure(e.localizedMessage)
        }
    }

    private fun notifySuccess(){
        FinAppTrace.d("ZipUtil", "onSuccess $this ${unZipTasks.size}")
        val key = this.toString()
        unZipTasks[key]?.copyForEachSafety(
            onEach = {
                it.callback?.onSuccess()
            },
            onError = {
                FinAppTrace.e("ZipUtil", "onSuccess copyForEachSafety onError $it")
            }
        )
        unZipTasks.remove(key)
    }


    fun start() {
        // Checked in order: blank or null zip path, blank or null destination, missing file. A
        // null path yields the message "Zip file path is null".
        if (zipFilePath.isNullOrBlank()) {
            notifyFailure("Zip file path is $zipFilePath")
            return
        }

        if (destinationPath.isNullOrBlank()) {
            notifyFailure("Destination path is $destinationPath")
            return
        }

        if (File(zipFilePath).exists().not()) {
            notifyFailure("Zip file does not exist")
            return
        }

        notifyStarted()
        if (startFailed) {
            return
        }


        try {

            val zipFile = ZipFile(zipFilePath)
            if (zipFile.isEncrypted && password != null) {
                FinAppTrace.d("ZipUtil", "unzipFile isEncrypted")
                zipFile.setPassword(password.toCharArray())
            }

            // Renamed entries are extracted first under their new names; extractAll then writes
            // every entry, so these also appear under their original names.
            renameFiles?.forEach { (from, withName) ->
                zipFile.extractFile(from, destinationPath, withName)
            }

            zipFile.extractAll(destinationPath)
            notifySuccess()
        } catch (e: ZipException) {
            e.printStackTrace()
            notifyFailure(e.localizedMessage)
        }
    }

    // The callback is left out so that identical requests with different callbacks share one task.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UnZipTask) return false
        return zipFilePath == other.zipFilePath
                && destinationPath == other.destinationPath
                && password == other.password
                && renameFiles == other.renameFiles
    }

    // Used as the key of the pending task map, so the callback is left out here as well.
    override fun toString(): String {
        return "UnZipTask(zipFilePath=$zipFilePath, destinationPath=$destinationPath, password=$password, renameFiles=$renameFiles)"
    }


}
