/*
 * Carries device details as nullable strings plus a root flag and two heights, and converts them
 * to and from a Parcel. writeToParcel writes the fifteen strings in constructor order, then the
 * three nullable values, each as a presence marker followed by the value. createFromParcel reads
 * them back in exactly that order into the constructor. Any added, removed or reordered field must
 * therefore change both methods at the same position.
 */
package com.bridenia.tanzania.ui.bridge

import android.os.Parcel
import android.os.Parcelable

class DeviceInfoInfoModel(
    var appVersion: String? = null,
    var deviceModel: String? = null,
    var deviceId: String? = null,
    val deviceType: String? = "Android",
    var osVersion: String? = null,
    var imei: String? = null,
    var networkType: String? = null,
    var storage: String? = null,
    var usedStorage: String? = null,
    var brand: String? = null,
    var model: String? = null,
    var simCard: String? = null,
    var macAddress: String? = null,
    var resolutionPower: String? = null,
    var packageName: String? = null,
    var isRoot: Boolean? = false,
    var statusBarHeight: Int? = 0,
    var bottomSystemHeight: Int? = 0
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(appVersion)
        parcel.writeString(deviceModel)
        parcel.writeString(deviceId)
        parcel.writeString(deviceType)
        parcel.writeString(osVersion)
        parcel.writeString(imei)
        parcel.writeString(networkType)
        parcel.writeString(storage)
        parcel.writeString(usedStorage)
        parcel.writeString(brand)
        parcel.writeString(model)
        parcel.writeString(simCard)
        parcel.writeString(macAddress)
        parcel.writeString(resolutionPower)
        parcel.writeString(packageName)
        // A marker of 1 precedes the value and 0 stands for null, so isRoot = true writes 1, 1,
        // false writes 1, 0 and null writes a single 0. The reader relies on this to tell null
        // from false.
        isRoot?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: run {
            parcel.writeInt(0)
        }
        // For example, statusBarHeight = 24 writes 1 then 24, and null writes only 0.
        statusBarHeight?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: run {
            parcel.writeInt(0)
        }
        bottomSystemHeight?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: run {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DeviceInfoInfoModel> {
        override fun createFromParcel(parcel: Parcel): DeviceInfoInfoModel {
            // Each conditional reads the marker first and reads the value only when the marker is
            // non-zero, matching the writer's layout.
            return DeviceInfoInfoModel(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<DeviceInfoInfoModel?> {
            return arrayOfNulls(size)
        }
    }

}
