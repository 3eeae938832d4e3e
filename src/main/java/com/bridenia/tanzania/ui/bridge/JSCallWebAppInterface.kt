/*
 * Gives page JavaScript a set of native calls through the WebView's JavaScript interface and
 * passes each one to an optional listener, so nothing happens while no listener is set. Calls that
 * need an answer hand the listener a callback. That callback sends the result back by evaluating a
 * named global page function, with the value escaped into a single-quoted string. The country-code
 * and device-info requests are first posted to the WebView's thread before the listener is asked.
 */
package com.bridenia.tanzania.ui.bridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.bridenia.tanzania.extension.printLog

/**
 * Both references are nullable. With a null WebView, results are never delivered back to the page,
 * and with a null listener every call is a no-op.
 */
class JSCallWebAppInterface(private val webView: WebView?, private val listener: JSCallWebAppImpl? = null) {
    private fun callJS(js: String) {
        // The evaluation result is only logged, so for the native side each callback is
        // fire-and-forget.
        webView?.evaluateJavascript("javascript:$js") { value ->
            printLog("callJS: $js ----- value: $value")
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private fun escapeJs(value: Any?): String =
        value.toString()
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")

    @JavascriptInterface
    fun goPhoneHome() {
        printLog("JSCallWebAppInterface--------------------goPhoneHome---------------")
        listener?.goPhoneHome()
    }

    @JavascriptInterface
    fun callPhone(phone: String?) {
        listener?.callPhone(phone)
    }

    @JavascriptInterface
    fun callWhatsUp(phone: String?) {
        listener?.callWhatsUp(phone)
    }

    @JavascriptInterface
    fun setSystemBackground(color: String) {
        printLog("-------------------------:$color")
        listener?.setSystemBackground(color)
    }

    @JavascriptInterface
    fun setUserInfo(userInfo: String?) {
        listener?.setUserInfo(userInfo)
    }

    @JavascriptInterface
    fun killApp() {
        printLog("JSCallWebAppInterface--------------------killApp---------------")
        listener?.killApp()
    }

    @JavascriptInterface
    fun openAppStoreDetail() {
        listener?.openAppStoreDetail()
    }

    @JavascriptInterface
    fun openAppSysSettings() {
        listener?.openAppSysSettings()
    }

    @JavascriptInterface
    fun checkVersion() {
        listener?.checkVersion()
    }

    @JavascriptInterface
    fun saveData(key: String, value: String?) {
        printLog("JSCallWebAppInterface--------------------saveData---------------$key, $value")
        listener?.saveData(key, value)
    }

    @JavascriptInterface
    fun getData(key: String) {
        listener?.getData(key) { value ->
            printLog("JSCallWebAppInterface--------------------getData---------------$key, $value")
            // Key and value travel as one argument joined by a pipe, so key a with value b calls
            // getDataCallback('a|b').
            callJS("getDataCallback('${escapeJs(key)}|${escapeJs(value)}')")
        }
    }

    @JavascriptInterface
    fun initAppParam(params: String?) {
        printLog("JSCallWebAppInterface--------------------initAppParam---------------$params")
        listener?.initAppParam(params)
    }

    @JavascriptInterface
    fun openOutLink(url: String, title: String, color: String? = null) {
        printLog("JSCallWebAppInterface--------------------openOutLink---------------\n $title : $url")
        listener?.openOutLink(url, title, color)
    }

    @JavascriptInterface
    fun openWebPage(url: String, type: String? = "0") {
        printLog("JSCallWebAppInterface--------------------openWebPage---------------\n $url : $type")
        // Only the exact string 1 counts as true; 0, null or anything else gives false.
        listener?.openWebPage(url, type == "1")
    }

    @JavascriptInterface
    fun getCountryCode() {
        printLog("JSCallWebAppInterface--------------------getCountryCode---------------\n $")
        // Interface methods run on a background thread, so the listener is reached on the
        // WebView's thread instead.
        webView?.post {
            listener?.getCountryCode { code ->
                callJS("getCountryCodeCallback('${escapeJs(code)}')")
            }
        }
    }

    @JavascriptInterface
    fun getDeviceInfo() {
        webView?.post {
            listener?.getDeviceInfo { info ->
                callJS("getDeviceInfoCallback('${escapeJs(info)}')")
            }
        }
    }

    @JavascriptInterface
    fun showToast(msg: String) {
        printLog("JSCallWebAppInterface--------------------showToast---------------\n $msg")
        listener?.showToast(msg)
    }

    @JavascriptInterface
    fun showLoading() {
        listener?.showLoading()
    }

    @JavascriptInterface
    fun showAppRating() {
        listener?.showAppRating { show ->
            callJS("showAppRatingCallback('$show')")
        }
    }

    @JavascriptInterface
    fun dismissLoading() {
        listener?.dismissLoading()
    }
}
