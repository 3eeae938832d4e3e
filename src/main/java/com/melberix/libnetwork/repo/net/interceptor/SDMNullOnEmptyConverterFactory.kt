/*
 * Converter factory giving every response type a SDMCustomResponseConverter backed by Gson's
 * adapter for that type.
 */
package com.melberix.libnetwork.repo.net.interceptor

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

@Suppress("UNCHECKED_CAST")
class SDMNullOnEmptyConverterFactory(val gson: Gson = Gson()) : Converter.Factory() {
    override fun responseBodyConverter(
        type: Type, annotations: Array<Annotation>, retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        // TypeToken keeps generic parameters, so a type like CommonRes<CheckVersionPayload> gets
        // an adapter for its payload too.
        val adapter: TypeAdapter<*> = gson.getAdapter(TypeToken.get(type))
        return SDMCustomResponseConverter(gson, adapter)
    }
}
