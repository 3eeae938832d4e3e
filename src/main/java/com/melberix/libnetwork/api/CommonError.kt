/*
 * Parcelable error holding a string code and an optional message.
 */
package com.melberix.libnetwork.api

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class CommonError(
    var errorCode: String? = null,
    var errorMsg: String? = null,
) : Parcelable
