package com.melberix.libnetwork.repo.net.interceptor

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.melberix.libnetwork.utils.LogTool
import com.melberix.libnetwork.utils.printLogTrace
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Converter

class SDMCustomResponseConverter<T>(val gson: Gson, val adapter: TypeAdapter<T>) :
    Converter<ResponseBody, T> {
    override fun convert(value: ResponseBody): T? {
        var resp: T? = null
        try {
            var result = value.string()
            LogTool.d("SDMCustomResponseConverter.convert", result)
            // An empty body becomes "{}" so JSONObject does not throw and the adapter sees an
            // object with every field absent.
            if (TextUtils.isEmpty(result)) {
                result = "{}"
            }
            val json = JSONObject(result)
            val jsonObj = json.opt("data")
            // A plain string "data" is wrapped into an object so it can be parsed
            if (jsonObj is String) {
                // Example: {"data":"ok"} becomes {"data":{"data":"ok"}}.
                val newJSON = JSONObject()
                newJSON.put("data", jsonObj.toString())
                json.put("data", newJSON)
            }
            resp = adapter.fromJson(json.toString())
        } catch (e: Exception) {
            e.printLogTrace(LogTool.LOG_LEVEL)
            // Rethrown, so the call fails with the parse error as its cause.
            throw e
        } finally {
            value.close()
        }
        return resp
    }
}
