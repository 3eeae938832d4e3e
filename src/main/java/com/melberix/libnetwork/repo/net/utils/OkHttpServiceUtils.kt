/*
 * Configures OkHttp clients and wraps them in Retrofit. A caller takes a builder from getBuilder,
 * runs it through clientBuilder to attach the SSL socket factory, timeouts, retry setting and
 * optional logging, builds the client, then passes it to createRetrofit, which binds it to
 * NetWorkConstants.BASE_URL with two converters sharing one Gson instance.
 */
package com.melberix.libnetwork.repo.net.utils

import com.google.gson.GsonBuilder
import com.melberix.libnetwork.NetWorkConstants
import com.melberix.libnetwork.repo.net.interceptor.LoggerInterceptor
import com.melberix.libnetwork.repo.net.interceptor.SDMNullOnEmptyConverterFactory
import com.melberix.libnetwork.utils.LogTool
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.security.KeyStore
import java.util.concurrent.TimeUnit

object OkHttpServiceUtils {

    private const val TIME_OUT = 60L

    /**
     * 构建 http client builder
     */
    fun getBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()

    /**
     * 修改client的builder
     */
    fun clientBuilder(client: OkHttpClient.Builder, timeout: Long = TIME_OUT): OkHttpClient.Builder {
        // 1.管理信任证书
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())

        val sslParams = SSLSocketFactoryImp(keyStore)
        client.apply {
            sslSocketFactory(sslParams.sslContext.socketFactory, sslParams.trustManager)
            // 2.设置超时时间
            // 3.设置自动重连
            readTimeout(timeout, TimeUnit.SECONDS)
            connectTimeout(timeout, TimeUnit.SECONDS)
            // OkHttp will not retry a failed connection on its own, so each such failure reaches
            // the caller.
            retryOnConnectionFailure(false)
        }

        // 4.debug 添加打印
        if (LogTool.LOG_LEVEL) {
            // LOG_LEVEL is read once, here, so turning logging off later does not remove this
            // interceptor from clients already configured.
            client.addInterceptor(LoggerInterceptor(OkHttpServiceUtils::class.java.simpleName, true))
        }

        return client
    }

    /**
     * 构建 retrofit
     */
    fun createRetrofit(client: OkHttpClient): Retrofit {
        val gson = GsonBuilder()
            .serializeNulls()
            .create()
        // Retrofit consults converter factories in the order they are added, so the null-on-empty
        // factory gets first chance before plain Gson.
        return Retrofit.Builder()
            .baseUrl(NetWorkConstants.BASE_URL)
            .addConverterFactory(SDMNullOnEmptyConverterFactory(gson))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            .build()
    }

}
