package com.melberix.libnetwork.repo.net.interceptor

import com.melberix.libnetwork.utils.LogTool
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request and, with showResponse, the response body; the body is peeked, not consumed.
 */
class LoggerInterceptor(private val tag: String, private val showResponse: Boolean) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        LogTool.d(tag, "${request.method} ${request.url}\n${request.headers}")
        val response = chain.proceed(request)
        if (showResponse) {
            LogTool.d(tag, "${response.code} ${request.url}\n${response.peekBody(Long.MAX_VALUE).string()}")
        }
        return response
    }
}
