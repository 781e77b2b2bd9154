/*
 * Carries a wallpaper id between components as a Parcelable that writes and reads only that
 * string.
 */
package com.david_wallpapers.core.models

import android.os.Parcel
import android.os.Parcelable

class Wallpaper(val id: String) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(id)

    /**
     * Named CREATOR so the platform finds it as a static field; the !! holds because writeToParcel
     * always writes a non-null id.
     */
    companion object CREATOR : Parcelable.Creator<Wallpaper> {
        override fun createFromParcel(source: Parcel) = Wallpaper(source.readString()!!)
        override fun newArray(size: Int) = arrayOfNulls<Wallpaper>(size)
    }
}
