/*
 * Carries one image path between Android components as a Parcelable. Writing stores only
 * imagePath, and the parcel constructor reads it back, turning a null string into an empty one.
 * Equality and hashing both use imagePath alone, so they stay consistent.
 */
package app.pip

import android.os.Parcel
import android.os.Parcelable

class PlayerEnv(val imagePath: String) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString() ?: "")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imagePath)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        var result = this === other || (other is PlayerEnv && imagePath == other.imagePath)
        return result
    }

    override fun hashCode(): Int {
        return imagePath.hashCode()
    }

    override fun toString(): String {
        return "PlayerEnv(imagePath=$imagePath)"
    }

    companion object {
        @JvmField
        val CREATOR = PlayerEnvCreator()
    }

    class PlayerEnvCreator : Parcelable.Creator<PlayerEnv> {
        override fun createFromParcel(parcel: Parcel): PlayerEnv {
            return PlayerEnv(parcel)
        }

        override fun newArray(size: Int): Array<PlayerEnv?> {
            return arrayOfNulls(size)
        }
    }
}
