/*
 * Sends a version check through one shared repository instance, wrapping the call in requestCall
 * and building the API with makeAPI, whose lambda passes each interceptor chain to
 * RequestHeader.getCommonRequestHeader.
 */
package com.melberix.libnetwork.repo.net.impl

import com.melberix.libnetwork.api.CommonRes
import com.melberix.libnetwork.api.entity.CheckVersionPayload
import com.melberix.libnetwork.repo.net.ApiRepository
import com.melberix.libnetwork.repo.net.BaseNetRepository
import com.melberix.libnetwork.repo.net.utils.RequestHeader
import okhttp3.Interceptor

/**
 * 标准化接口 Repository
 * 版本检测
 */
class ApiRepositoryImpl : BaseNetRepository(), ApiRepository {
    companion object {
        val instance: ApiRepositoryImpl
            get() = Helper.obj
    }

    /**
     * Holds the single instance, created on first access to Helper, which happens when instance is
     * first read.
     */
    object Helper {
        val obj = ApiRepositoryImpl()
    }

    override suspend fun sendCheckVersionRequest(
        packageId: String,
        appVerNo: String,
        webVerNo: String
    ): CommonRes<CheckVersionPayload> {
        return requestCall {
            val api = makeAPI { chain: Interceptor.Chain ->
                RequestHeader.getCommonRequestHeader(
                    chain
                )
            }
            api.checkVersion(packageId, appVerNo, webVerNo)
        }
    }


}
