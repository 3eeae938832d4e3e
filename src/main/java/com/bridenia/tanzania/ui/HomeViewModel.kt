/*
 * Offers stateless helpers for the home screen: phone formatting, a check whether a package is
 * installed, and two independent email checks of differing strictness. isFirstOpenHome is a
 * mutable flag held on the view model and is not touched by these helpers.
 */
package com.bridenia.tanzania.ui

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import androidx.lifecycle.SavedStateHandle
import com.bridenia.tanzania.BaseViewModel
import java.util.regex.Pattern

 class HomeViewModel(application: Application, savedStateHandle: SavedStateHandle) : BaseViewModel(application, savedStateHandle) {
    var isFirstOpenHome = false
    fun formatPhone(phone: String?): String? {
        if (phone == null) return null
        // Only exactly ten digits are reformatted, so 5551234567 becomes "(555) 123-4567";
        // anything else, such as input with dashes or a country prefix, is returned unchanged.
        val pattern = "^\\d{10}$"
        val p = Pattern.compile(pattern)
        val m = p.matcher(phone)
        return if (m.matches()) {
            val areaCode = phone.substring(0, 3)
            val formattedPhoneNumber =
                phone.substring(3, 6) + "-" + phone.substring(6)


            "($areaCode) $formattedPhoneNumber"

        } else {

            phone
        }
    }

    fun isAppInstalledOrNot(context: Context, packageName: String?): Boolean {
        val packageManager = context.packageManager
        var isInstalled: Boolean
        try {
            // An unknown package raises NameNotFoundException, which maps to false; a null
            // packageName fails at !! with an exception that is not caught.
            packageManager.getPackageInfo(
                packageName!!,
                PackageManager.GET_ACTIVITIES
            )
            isInstalled = true
        } catch (exception: PackageManager.NameNotFoundException) {
            isInstalled = false
        }
        return isInstalled
    }
    fun isEmailValidWithPattern(email: String?): Boolean {
        if (email == null) {
            return false
        }
        // The local part is either dot-separated atoms or a quoted string, and the domain is
        // either a bracketed four-number literal or labels ending in two or more letters.
        val emailPattern = Pattern.compile(
            """(([^<>()\[\]\\.,;:\s@"]+(\.[^<>()\[\]\\.,;:\s@"]+)*)|(".+"))@((\[[0-9]{1,3}\.[0-9]{1,3}\.[0-9]{1,3}\.[0-9]{1,3}])|(([a-zA-Z\-0-9]+\.)+[a-zA-Z]{2,}))"""
        )

        return emailPattern.matcher(email).matches()
    }
    fun isValidEmail(email: String?): Boolean {
        // Expects exactly one "@", non-empty parts and a dotted domain without ".."
        if (!TextUtils.isEmpty(email)) {
            val elements = email!!.split("@").toTypedArray()
            if (elements.size != 2) return false
            for (i in elements.indices) {
                val element = elements[i]
                if (TextUtils.isEmpty(element)) return false
                if (i == elements.size - 1) {
                    if (element.contains("..") || !element.contains(".")) return false
                }
            }
            return true
        }
        return false
    }

}
