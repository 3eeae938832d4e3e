/*
 * Setup entry point that copies settings into shared singletons: context, language and token go to
 * NetworkDataManger, the base URL to NetWorkConstants, and the log flag to LogTool.
 */
package com.melberix.libnetwork

import android.content.Context
import com.melberix.libnetwork.repo.model.NetworkDataManger
import com.melberix.libnetwork.utils.LogTool

object Network {

    fun init(context: Context,
             apiBaseUrl: String,
             language: String? = "en",
             logLevel: Boolean
    ) {
        NetworkDataManger.getInstance().context = context
        // An explicit null language also falls back to "en".
        NetworkDataManger.getInstance().language = language ?: "en"
        NetWorkConstants.BASE_URL = apiBaseUrl
        LogTool.setLogLevel(logLevel)
    }

    fun setToken(token: String? = null) {
        NetworkDataManger.getInstance().token = token
    }

}
