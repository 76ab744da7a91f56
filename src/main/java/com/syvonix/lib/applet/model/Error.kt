package com.syvonix.lib.applet.model

import android.os.Parcel
import android.os.Parcelable

/**
 * An error that stops an applet or a page from loading: its code and the title and message shown
 * to the user. Parcelable so a launch can carry it to the applet process in the intent extra
 * "error".
 */
class Error(
    val errCode: Int,
    val title: String,
    val message: String
) : Parcelable {

    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(errCode)
        dest.writeString(title)
        dest.writeString(message)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String = "Error(errCode=$errCode, title='$title', message='$message')"

    companion object CREATOR : Parcelable.Creator<Error> {

        override fun createFromParcel(parcel: Parcel): Error = Error(parcel)

        override fun newArray(size: Int): Array<Error?> = arrayOfNulls(size)
    }
}
