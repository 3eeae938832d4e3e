/*
 * Rebuilds each outgoing request so it carries the app id, the current language and the credit
 * token from NetworkDataManger, for use inside an interceptor.
 */
package com.melberix.libnetwork.repo.net.utils

import com.melberix.libnetwork.NetWorkConstants
import com.melberix.libnetwork.api.entity.CommonHeadRequest
import com.melberix.libnetwork.repo.model.NetworkDataManger
import okhttp3.Interceptor
import okhttp3.Request

/**
 * 请求头类
 *
 * 处理 请求头内容。
 *
 * 修改 builder 在 [getCommonHeadBuilder] 方法内添加
 *
 *
 */
object RequestHeader {

    private fun getCommonHeadBuilder(request: CommonHeadRequest? = null): SafetyHeadBuilder {
        return SafetyHeadBuilder()
            .header("appId", NetWorkConstants.APP_ID)
            .header("local-language", NetworkDataManger.getInstance().language)
            .header("credit-token", NetworkDataManger.getInstance().token)
    }

    /**
     * headers() replaces every header on the original request, so only these three remain; a null
     * language or token is skipped by SafetyHeadBuilder rather than sent.
     */
    fun getCommonRequestHeader(chain: Interceptor.Chain, request: CommonHeadRequest? = null): Request {
        return chain.request().newBuilder()
            .headers(getCommonHeadBuilder(request).build())
            .build() // request
    }
}
