package app.bridge

import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock

/**
 * What an applet process reports about itself to the main process (AidlServiceSession
 * onProcessCreate / addProcess / updateProcess). FinAppProcessPool keys it by appId.
 */
data class FinAppProcess(
    val processId: Int,
    val taskId: Int,
    val activityName: String,
    val codeId: String?,
    val appId: String,
    val appType: String,
    val appVersion: String,
    val appMd5: String,
    val finStoreName: String,
    val frameworkVersion: String,
    val isSingleTask: Boolean,
    val isSingleProcess: Boolean
) : Parcelable {

    /**
     * When this record was made, in SystemClock.elapsedRealtime() milliseconds. It survives the
     * trip between processes.
     */
    var timestamp: Long = SystemClock.elapsedRealtime()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(processId)
        dest.writeInt(taskId)
        dest.writeString(activityName)
        dest.writeString(codeId)
        dest.writeString(appId)
        dest.writeString(appType)
        dest.writeString(appVersion)
        dest.writeString(appMd5)
        dest.writeString(finStoreName)
        dest.writeString(frameworkVersion)
        dest.writeInt(if (isSingleTask) 1 else 0)
        dest.writeInt(if (isSingleProcess) 1 else 0)
        dest.writeLong(timestamp)
    }

    companion object {

        /**
         * Applet processes are named "<package>:FinApp0" … ":FinApp4" in the manifest.
         */
        private val processNamePattern = Regex(":FinApp[0-4]")

        fun isFinAppProcessName(processName: String?): Boolean {
            return processName != null && processNamePattern.containsMatchIn(processName)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<FinAppProcess> {
            override fun createFromParcel(source: Parcel): FinAppProcess {
                return FinAppProcess(
                    source.readInt(),
                    source.readInt(),
                    source.readString() ?: "",
                    source.readString(),
                    source.readString() ?: "",
                    source.readString() ?: "",
                    source.readString() ?: "",
                    source.readString() ?: "",
                    source.readString() ?: "",
                    source.readString() ?: "",
                    source.readInt() == 1,
                    source.readInt() == 1
                ).apply {
                    timestamp = source.readLong()
                }
            }

            override fun newArray(size: Int): Array<FinAppProcess?> = arrayOfNulls(size)
        }
    }
}
