/*
 * Exercises MainActivity's WebView set-up and the JavaScript bridge registered under the name
 * Android. Each test opens the main screen through the launch flow, calls bridge methods from a
 * background thread as a page would, and idles the main looper. It then checks the last evaluated
 * script, the started intents, the dialogs or the stored data. Only the most recent script is
 * visible, and intents are taken one at a time from the application's queue, so a null from
 * started() means nothing new was launched since the last read.
 */
package com.bridenia.tanzania

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import com.airpesa.cash.tz.R
import com.bridenia.tanzania.extension.EXSavedStateViewModelFactory
import com.bridenia.tanzania.extension.EXViewModelLazy
import com.bridenia.tanzania.model.datamanager.AppDataManager
import com.bridenia.tanzania.ui.HomeViewModel
import com.bridenia.tanzania.ui.MainActivity
import com.bridenia.tanzania.ui.WebViewActivity
import com.bridenia.tanzania.ui.bridge.DeviceInfoInfoModel
import com.bridenia.tanzania.ui.bridge.JSCallWebAppInterface
import com.google.gson.Gson
import com.melberix.libnetwork.NetWorkConstants
import com.melberix.libnetwork.repo.model.NetworkDataManger
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainScreenTest : AppTest() {
    /**
     * These are set by openMain, so every test must call openMain before using them.
     */
    private lateinit var main: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: JSCallWebAppInterface

    private fun openMain() {
        host.launch()
        main = host.next() as MainActivity
        webView = main.findViewById<WebView>(R.id.webView)!!
        // The cast fails if no interface is registered under Android or it has another type.
        bridge = shadowOf(webView).getJavascriptInterface("Android") as JSCallWebAppInterface
    }

    /** Calls the bridge as a page does, on a background thread, then lets the app's work run. */
    private fun page(call: JSCallWebAppInterface.() -> Unit) {
        // join makes sure the bridge call has returned before idling, so any work it posted to the
        // main looper runs in the idle below.
        thread { bridge.call() }.join()
        // A condition of false never passes, so this always idles the looper for the full 300 ms.
        host.waitUntil(300) { false }
    }

    /**
     * Each evaluation overwrites the last, so earlier callbacks are no longer visible.
     */
    private fun js(): String? = shadowOf(webView).lastEvaluatedJavascript
    private fun assertNoFileOrMixedAccess(settings: WebSettings) {
        assertFalse(settings.allowFileAccessFromFileURLs || settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
    }
    /**
     * nextStartedActivity removes the intent it returns, so calling it twice never yields the same
     * launch.
     */
    private fun started() = shadowOf(host.app).nextStartedActivity
    /**
     * A main-frame GET with a user gesture, which is all shouldOverrideUrlLoading needs here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun mainScreenShowsProgressUntilLoadedAndTalksToPage() {
        openMain()
        assertNoFileOrMixedAccess(webView.settings)
        // The progress dialog is already showing as soon as the screen opens, before any page
        // progress is reported.
        assertTrue(main.progressDialog.isShowing)
        val chrome = shadowOf(webView).webChromeClient
        // Partial progress (60) leaves the dialog up; only 100 hides it.
        chrome.onProgressChanged(webView, 60)
        assertTrue(main.progressDialog.isShowing)
        chrome.onProgressChanged(webView, 100)
        host.waitUntil(100) { false }
        assertFalse(main.progressDialog.isShowing)
        // A fully loaded page is told it is shown.
        assertEquals("javascript:onShow()", js())
        // Back is passed to the page as backPage instead of finishing the activity.
        main.onBackPressedDispatcher.onBackPressed()
        host.waitUntil(100) { false }
        assertEquals("javascript:backPage()", js())
        // A second full-progress report sends no further onShow, so the last script is still
        // backPage.
        chrome.onProgressChanged(webView, 100)
        host.waitUntil(100) { false }
        assertEquals("javascript:backPage()", js())
    }

    @Test
    fun screenViewModelIsAttachedOnceHoweverOftenRead() {
        openMain()
        var attached = 0
        // The last lambda counts attachments. Reading value twice must attach once and return the
        // same instance as main.viewModel.
        val lazy = EXViewModelLazy({ main }, HomeViewModel::class, { main.viewModelStore }, { EXSavedStateViewModelFactory(main, main).create() }) { attached++ }
        assertEquals(main.viewModel, lazy.value)
        lazy.value
        assertEquals(1, attached)
    }

    @Test
    fun mainScreenWithoutBundledPageLoadsRemoteHome() {
        // Opening MainActivity directly skips the launch flow, so no bundle is unpacked and the
        // remote home URL is loaded.
        val other = host.open(Intent(host.app, MainActivity::class.java))
        assertFalse(File(other.cacheDir, "html/dist/index.html").exists())
        assertEquals("https://h5.lender.example/apps/#/", shadowOf(other.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun appLinksLoadInWebViewOthersOpenOutside() {
        openMain()
        val client = shadowOf(webView).webViewClient
        // These are bundle-directory file URLs, asset URLs and remote home URLs. Each is kept
        // inside the WebView and loaded there.
        for (url in listOf("file://${main.cacheDir.path}/html/dist/other.html", "file:///android_asset/page.html", "https://h5.lender.example/apps/#/loan")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            assertEquals(url, shadowOf(webView).lastLoadedUrl)
        }
        val loaded = shadowOf(webView).lastLoadedUrl
        // A URL on any other host leaves the WebView where it was and is handed to an ACTION_VIEW
        // intent.
        client.shouldOverrideUrlLoading(webView, request("https://www.example.org/help"))
        assertEquals(loaded, shadowOf(webView).lastLoadedUrl)
        val outside = started()
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://www.example.org/help", outside.dataString)
    }

    @Test
    fun initAppParamAndSetUserInfoSetTheNetwork() {
        openMain()
        // The base URL and language change at once, while the sync data is saved to the store
        // asynchronously.
        page { initAppParam("""{"apiBaseUrl":"http://127.0.0.1:9/api/","language":"en"}""") }
        assertEquals("http://127.0.0.1:9/api/", NetWorkConstants.BASE_URL)
        assertEquals("en", NetworkDataManger.getInstance().language)
        // This polls the store for up to the default 10 s until the saved sync data contains the
        // new host.
        assertTrue(host.waitUntil { runBlocking { AppDataManager.instance.getData(AppDataManager.KEY_H5_SYNC_DATA) }?.contains("127.0.0.1:9") == true })
        // Malformed JSON changes neither the base URL nor the language.
        page { initAppParam("""{"apiBaseUrl": broken""") }
        assertEquals("http://127.0.0.1:9/api/", NetWorkConstants.BASE_URL)
        assertEquals("en", NetworkDataManger.getInstance().language)
        // The token reaches NetworkDataManger at once, and the user info is then saved
        // asynchronously.
        page { setUserInfo("""{"accessToken":"tok-9"}""") }
        assertEquals("tok-9", NetworkDataManger.getInstance().token)
        assertTrue(host.waitUntil { runBlocking { AppDataManager.instance.getData(AppDataManager.KEY_USER_INFO) }?.contains("tok-9") == true })
    }

    @Test
    fun saveDataThenGetDataAnswersEscapedPair() {
        openMain()
        // The key and value contain quotes and a backslash, to exercise escaping.
        page { saveData("it's", "a\\b'c") }
        assertTrue(host.waitUntil { runBlocking { AppDataManager.instance.getData("it's") } != null })
        page { getData("it's") }
        // The answer is key|value with quotes and backslashes escaped. For example, it's becomes
        // it\'s and a\b'c becomes a\\b\'c; the Kotlin literal doubles each backslash.
        assertTrue(host.waitUntil { js() == "javascript:getDataCallback('it\\'s|a\\\\b\\'c')" })
        page { getData("never_saved") }
        // A key that was never saved is answered with the literal text null.
        assertTrue(host.waitUntil { js() == "javascript:getDataCallback('never_saved|null')" })
    }

    @Test
    fun getDeviceInfoAnswersModelAsJson() {
        openMain()
        page { getDeviceInfo() }
        assertTrue(host.waitUntil { js()?.startsWith("javascript:getDeviceInfoCallback('") == true })
        // This strips the callback wrapper and undoes the quote and backslash escaping before Gson
        // parses the JSON.
        val json = js()!!.removePrefix("javascript:getDeviceInfoCallback('").removeSuffix("')").replace("\\'", "'").replace("\\\\", "\\")
        val info = Gson().fromJson(json, DeviceInfoInfoModel::class.java)
        assertEquals("2.0.1", info.appVersion)
        assertEquals(Build.MODEL, info.deviceModel)
        assertEquals(Build.MODEL, info.model)
        assertEquals(runBlocking { AppDataManager.instance.getUUID(main) }, info.deviceId)
        // The OS version is sent as Android+ followed by the release.
        assertEquals("Android+${Build.VERSION.RELEASE}", info.osVersion)
        assertTrue(json.contains("\"resolutionPower\""))
    }

    @Test
    fun getCountryCodeAnswersSimCountryElseLocale() {
        openMain()
        val telephony = shadowOf(main.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // With an empty SIM country, the default locale's country is answered instead.
        telephony.setSimCountryIso("")
        page { getCountryCode() }
        assertEquals("javascript:getCountryCodeCallback('${Locale.getDefault().country}')", js())
        telephony.setSimCountryIso("tz")
        page { getCountryCode() }
        // The SIM country is passed through unchanged, in lower case.
        assertEquals("javascript:getCountryCodeCallback('tz')", js())
    }

    @Test
    fun openOutLinkShowsBrowserWithColourAndBackReturnsToMain() {
        openMain()
        // The link opens in WebViewActivity, and the page behind it is told onHide.
        page { openOutLink("https://www.example.org/terms", "Terms", "#336699") }
        val browser = host.next() as WebViewActivity
        assertEquals("javascript:onHide()", js())
        val title = browser.findViewById<TextView>(R.id.webViewTitle)!!
        assertEquals("Terms", title.text.toString())
        // The title background takes the parsed colour and its text turns white.
        assertEquals(Color.parseColor("#336699"), (title.background as ColorDrawable).color)
        assertEquals(Color.WHITE, title.currentTextColor)
        val browserView = browser.findViewById<WebView>(R.id.webView)!!
        assertEquals("https://www.example.org/terms", shadowOf(browserView).lastLoadedUrl)
        assertNoFileOrMixedAccess(browserView.settings)
        var locationAllowed: Boolean? = null
        // The prompt callback stores the allow flag, which must come back false.
        shadowOf(browserView).webChromeClient.onGeolocationPermissionsShowPrompt("https://www.example.org") { _, allow, _ -> locationAllowed = allow }
        assertEquals(false, locationAllowed)
        shadowOf(browserView).webViewClient.shouldOverrideUrlLoading(browserView, request("https://www.example.org/next"))
        assertEquals("https://www.example.org/next", shadowOf(browserView).lastLoadedUrl)
        // A file URL opened from an outside page is not loaded, so the last URL stays at the https
        // page.
        shadowOf(browserView).webViewClient.shouldOverrideUrlLoading(browserView, request("file:///data/data/secret.html"))
        assertEquals("https://www.example.org/next", shadowOf(browserView).lastLoadedUrl)

        browser.findViewById<ImageView>(R.id.backBtn)!!.performClick()
        assertTrue(browser.isFinishing)
        // host.back destroys the finished browser screen and resumes main, which must then send
        // onShow.
        assertEquals(main, host.back())
        host.waitUntil(100) { false }
        assertEquals("javascript:onShow()", js())
        // The resumed main screen is recorded again as the current activity.
        assertEquals(MainActivity::class.java.name, AppDataManager.instance.currentActivityName)
    }

    @Test
    fun openOutLinkWithoutColourAndFileUrls() {
        openMain()
        // With no colour, the title gets a white background and black text. An asset file URL
        // still loads.
        page { openOutLink("file:///android_asset/terms.html", "Terms", null) }
        val browser = host.next() as WebViewActivity
        val title = browser.findViewById<TextView>(R.id.webViewTitle)!!
        assertEquals(Color.WHITE, (title.background as ColorDrawable).color)
        assertEquals(Color.BLACK, title.currentTextColor)
        assertEquals("file:///android_asset/terms.html", shadowOf(browser.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // A file URL inside the app's data directory opens the screen but loads nothing, so its
        // WebView has no URL.
        page { openOutLink("file:///data/data/com.airpesa.cash.tz/shared_prefs/lock.xml", "Prefs", null) }
        val second = host.next() as WebViewActivity
        assertNull(shadowOf(second.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // A colour that fails to parse falls back to the same white and black as no colour.
        page { openOutLink("https://www.example.org/terms", "Terms", "not-a-colour") }
        val third = (host.next() as WebViewActivity).findViewById<TextView>(R.id.webViewTitle)!!
        assertEquals(Color.WHITE, (third.background as ColorDrawable).color)
        assertEquals(Color.BLACK, third.currentTextColor)
    }

    @Test
    fun openWebPageStartsBrowserOrCustomTab() {
        openMain()
        // With flag 1, a plain ACTION_VIEW intent is sent with no custom-tab session extra.
        page { openWebPage("https://www.example.org/a", "1") }
        val browser = started()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.example.org/a", browser.dataString)
        assertFalse(browser.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        val chrome = ComponentName("com.android.chrome", "com.android.chrome.CustomTabsService")
        // Registers a service that answers the Custom Tabs action, so a custom-tab provider
        // exists.
        shadowOf(main.packageManager).addServiceIfNotPresent(chrome)
        shadowOf(main.packageManager).addIntentFilterForService(chrome, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        // With flag 0 and a provider present, the intent carries a custom-tab session.
        page { openWebPage("https://www.example.org/b", "0") }
        val tab = started()
        assertEquals("https://www.example.org/b", tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun loadingToastAndStatusBarCalls() {
        openMain()
        page { showLoading() }
        assertTrue(main.progressDialog.isShowing)
        page { dismissLoading() }
        assertFalse(main.progressDialog.isShowing)
        page { showToast("Saved") }
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        page { setSystemBackground("#123456") }
        assertEquals(Color.parseColor("#123456"), main.window.statusBarColor)
        page { setSystemBackground("not-a-colour") }
        // A colour that fails to parse leaves the previous status bar colour in place.
        assertEquals(Color.parseColor("#123456"), main.window.statusBarColor)
    }

    @Test
    fun callPhoneAsksForPermissionAndCallsDigits() {
        openMain()
        // An empty number neither asks for permission nor starts a call.
        page { callPhone("") }
        assertNull(shadowOf(main).lastRequestedPermission)
        assertNull(started())

        page { callPhone("+255 712-345") }
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), asked.requestedPermissions.toList())
        // The permission request is recorded as a started activity. started() consumes it, so the
        // later null checks only catch a call.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().action)
        // An empty result, as when the request is cancelled, places no call.
        main.onRequestPermissionsResult(asked.requestCode, emptyArray(), intArrayOf())
        host.waitUntil(100) { false }
        assertNull(started())
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        host.waitUntil(100) { false }
        assertNull(started())

        // Once the permission is granted, no request is made and the call starts straight away.
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE)
        page { callPhone("+255 712-345") }
        val call = started()
        assertEquals(Intent.ACTION_CALL, call.action)
        // Only the digits are kept: +255 712-345 becomes tel:255712345.
        assertEquals("tel:255712345", call.dataString)
    }

    @Test
    fun callWhatsUpStartsWhatsAppWithDigits() {
        openMain()
        page { callWhatsUp("+255 712 345 678") }
        val chat = started()
        // Spaces and the plus sign are stripped from the number, and the intent is tied to one app
        // package.
        assertEquals("https://api.whatsapp.com/send?phone=255712345678", chat.dataString)
        assertEquals("com.whatsapp", chat.`package`)
    }

    @Test
    fun systemCallsMoveTaskKillOpenSettingsAndStore() {
        openMain()
        page { goPhoneHome() }
        assertTrue(shadowOf(main).isTaskMovedToBack)
        page { openAppSysSettings() }
        val settings = started()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // Both the settings page and the store page are addressed by the app's own package name.
        assertEquals("package:com.airpesa.cash.tz", settings.dataString)
        page { openAppStoreDetail() }
        assertEquals("market://details?id=com.airpesa.cash.tz", started().dataString)
        page { killApp() }
        // killApp finishes the main screen.
        assertTrue(main.isFinishing)
    }

    @Test
    fun showAppRatingAnswersFalseWithoutPlayStore() {
        openMain()
        page { showAppRating() }
        // In this test environment, the rating request answers the page with 'false'.
        assertTrue(host.waitUntil { js() == "javascript:showAppRatingCallback('false')" })
    }
}
