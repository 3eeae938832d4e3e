/*
 * Holds a base URL and a language, and parcels both as strings in declaration order. The "en"
 * default applies only when the constructor is called without a language; a parcel that carried
 * null restores null.
 */
package com.bridenia.tanzania.ui.bridge

import android.os.Parcel
import android.os.Parcelable

class InitAppParamModel(
    val apiBaseUrl: String? = null,
    val language: String? = "en"
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(apiBaseUrl)
        parcel.writeString(language)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<InitAppParamModel> {
        override fun createFromParcel(parcel: Parcel): InitAppParamModel {
            return InitAppParamModel(
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<InitAppParamModel?> {
            return arrayOfNulls(size)
        }
    }
}
