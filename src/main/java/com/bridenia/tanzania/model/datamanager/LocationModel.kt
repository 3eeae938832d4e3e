/*
 * Holds an optional latitude, longitude and address and flattens them into an Android Parcel.
 * writeToParcel and CREATOR.createFromParcel must agree on field order: latitude, longitude, then
 * address.
 */
package com.bridenia.tanzania.model.datamanager

import android.os.Parcel
import android.os.Parcelable

 class LocationModel(var latitude : Double? = null, var longitude : Double? = null, var address: String? = null) :
    Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LocationModel> {
            override fun createFromParcel(parcel: Parcel): LocationModel {
                return LocationModel(
                    parcel.readInt().takeIf { it != 0 }?.run { parcel.readDouble() },
                    parcel.readInt().takeIf { it != 0 }?.run { parcel.readDouble() },
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<LocationModel?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writing only a 0 flag keeps a null latitude distinct from 0.0; the reader depends on
        // this int-then-double layout.
        if (latitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(latitude ?: 0.0)
        }
        if (longitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(longitude ?: 0.0)
        }
        parcel.writeString(address)
    }

    override fun describeContents(): Int {
        return 0
    }
}
