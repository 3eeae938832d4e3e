/*
 * Process-wide holder for request state. The nested Helper object creates the single instance on
 * first access, and callers read and write its fields directly.
 */
package com.melberix.libnetwork.repo.model

import android.annotation.SuppressLint
import android.content.Context

class NetworkDataManger private constructor() {

    @SuppressLint("StaticFieldLeak")
    object Helper {
        val obj: NetworkDataManger = NetworkDataManger()
    }

    companion object {
        fun getInstance(): NetworkDataManger {
            return Helper.obj
        }
    }

    var context : Context ?= null

    public var token:String ?= null

    public var environment: String = ""

    /**
     * Network.init overwrites this default with its language argument.
     */
    public var language: String = "sw"//default sw
}
