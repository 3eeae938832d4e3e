/*
 * Parcelable version-check result with separate app and web upgrade details: a new-version flag,
 * version number, upgrade URL and remark for each.
 */
package com.melberix.libnetwork.api.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class CheckVersionPayload(
    val newAppFlag: Boolean? = false,
    val appVerNo: String? = null,
    var appUpgradeUrl: String? = null,
    var appUpgradeRemark: String? = null,
    var newWebFlag: Boolean? = false,
    val webVerNo: String? = null,
    var webUpgradeUrl: String? = null,
    var webUpgradeRemark: String? = null,
) : Parcelable
