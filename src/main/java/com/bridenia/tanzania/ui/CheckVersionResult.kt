/*
 * Carries a version-check outcome, made of a nullable status plus an optional error and payload,
 * as a Parcelable. Fields are written as status, error, payload and createFromParcel reads them in
 * that same order, so a change to one side needs the same change to the other.
 */
package com.bridenia.tanzania.ui

import android.os.Parcel
import android.os.Parcelable
import com.melberix.libnetwork.api.CommonError
import com.melberix.libnetwork.api.entity.CheckVersionPayload

class CheckVersionResult(
    val status: Boolean? = false,
    val error: CommonError? = null,
    var payload: CheckVersionPayload? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CheckVersionResult> {
            override fun createFromParcel(parcel: Parcel): CheckVersionResult {
                return CheckVersionResult(
                    parcel.readInt().takeIf { it != 0 }?.run { parcel.readInt() != 0 },
                    parcel.readParcelable(CheckVersionResult::class.java.classLoader),
                    parcel.readParcelable(CheckVersionResult::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<CheckVersionResult?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A presence flag precedes the boolean value
        if (status == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (status) 1 else 0)
        }
        // Both nested objects go through writeParcelable, which is why the reader passes a class
        // loader to readParcelable.
        parcel.writeParcelable(error, flags)
        parcel.writeParcelable(payload, flags)
    }

    override fun describeContents(): Int {
        return 0
    }
}
