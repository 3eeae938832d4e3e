/*
 * Parcelable holder for an optional access token, passable between Android components.
 */
package com.bridenia.tanzania.ui.bridge

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class UserInfoModel(val accessToken: String? = null) : Parcelable
