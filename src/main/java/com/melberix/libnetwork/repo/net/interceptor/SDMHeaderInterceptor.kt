/*
 * Gives subclasses a safeIntercept hook; IOException is rethrown unchanged, while any other
 * exception is logged and the call continues.
 */
package com.melberix.libnetwork.repo.net.interceptor

import com.melberix.libnetwork.utils.LogTool
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

abstract class SDMHeaderInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return try {
            safeIntercept(chain)
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            LogTool.w("SDMHeaderInterceptor", "intercept Exception: " + e.message)
            // Falls back to the request as received, skipping the subclass's changes.
            chain.proceed(chain.request())
        }
    }


    abstract fun safeIntercept(chain: Interceptor.Chain): Response
}
