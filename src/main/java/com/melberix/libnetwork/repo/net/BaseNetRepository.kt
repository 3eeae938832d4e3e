/*
 * Base for repositories that call RemoteAPI. makeAPI builds a Retrofit client whose interceptor
 * sends whatever request the caller's header function returns. requestCall runs an API call on the
 * IO dispatcher and turns thrown exceptions into a CommonError through catchError. Any result
 * whose code is not "200" gets its error set and its code and message cleared, so callers check
 * error rather than code.
 */
package com.melberix.libnetwork.repo.net

import com.melberix.libnetwork.api.CommonError
import com.melberix.libnetwork.api.CommonRes
import com.melberix.libnetwork.api.RemoteAPI
import com.melberix.libnetwork.repo.net.utils.OkHttpServiceUtils
import com.melberix.libnetwork.utils.LogTool
import com.melberix.libnetwork.utils.printLogTrace
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import retrofit2.HttpException

open class BaseNetRepository {

    /**
     * Maps exceptions to codes: HTTP 503 gives "503", a socket timeout gives "-2", and anything
     * else, including null, gives "-1". Only non-HTTP errors keep the exception message.
     */
    internal  fun catchError(e: Exception?): CommonError {
        var commonError:CommonError
       when (e) {
            is HttpException -> {
                commonError=  if (e.code() == 503) {
                    CommonError(
                        "503",
                        null
                    )
                } else {
                    CommonError(
                        "-1",
                        null
                    )
                }
            }
            is UnknownHostException-> {
                commonError=    CommonError(
                        "-1",
                        e.message //找不到地址
                    )

            }
            is SocketTimeoutException -> {
                commonError=    CommonError(
                        "-2",
                        e.message
                    )
            }
            else -> {
                commonError=    CommonError(
                    "-1",
                           e?.message
                )
            }
        }

        e?.let {
            e.printLogTrace(LogTool.LOG_LEVEL)
        }

        return commonError
    }

    /**
     * Each call builds a fresh client and Retrofit instance. header receives the chain and must
     * return the request to send.
     */
    fun makeAPI(header: (Interceptor.Chain) -> Request): RemoteAPI {
        val retrofit = OkHttpServiceUtils.createRetrofit(
            OkHttpServiceUtils.clientBuilder(
                OkHttpServiceUtils.getBuilder().addInterceptor(object : Interceptor {
                    // lets the caller add headers to every request
                    override fun intercept(chain: Interceptor.Chain): Response {
                        return chain.proceed(header(chain))
                    }
                })
            ).retryOnConnectionFailure(true).build()
        )
        return retrofit.create(RemoteAPI::class.java)
    }

    suspend fun <T> requestCall(
        function: suspend () -> CommonRes<T>?,
    ): CommonRes<T> = withContext(Dispatchers.IO) {
        var commonError: CommonError?=null
        var res:CommonRes<T>?=null

        try {
            res = function.invoke()

        } catch (e: Exception) {
            commonError = catchError(e)
        }
        val code = res?.code

        // any code other than "200" moves code and message into the error
        if (code != "200") {
            // An error caught from an exception takes priority. Otherwise the server's code and
            // msg become the error: for example, code "401" gives CommonError("401", msg). A
            // thrown call leaves res and code null, so this branch runs.
            commonError = commonError ?: CommonError(code, res?.msg)

            res?.error=commonError
            res?.msg=null
            res?.code=null
        }

        // A call that threw returns a new envelope holding only the error.
        res ?: CommonRes<T>(commonError)
    }
}
