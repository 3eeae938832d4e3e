/*
 * Hosts one WebView that runs an HTML app, loading an index page unpacked under the cache
 * directory's html/dist folder when it exists and otherwise the remote https page. The page and
 * the activity talk both ways. callJS evaluates named page functions such as onShow, onHide and
 * backPage. The page calls back through the JavaScript interface registered as "Android", which
 * hands its calls to the listener object. isAppPage decides whether a navigation stays inside the
 * WebView or goes to another app. The listener stores session data in AppDataManager, configures
 * Network, and starts screens, settings, calls and store pages. The view model's isFirstOpenHome
 * flag makes the first full page load send onShow and hide the progress indicator shown during
 * onCreate.
 */
package com.bridenia.tanzania.ui

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope

import com.airpesa.cash.tz.R
import com.google.gson.Gson
import com.bridenia.tanzania.BaseActivity
import com.bridenia.tanzania.components.HeightProvider
import com.bridenia.tanzania.extension.printLog
import com.bridenia.tanzania.extension.toJsonString
import com.bridenia.tanzania.model.datamanager.AppDataManager
import com.bridenia.tanzania.ui.bridge.DeviceInfoInfoModel
import com.bridenia.tanzania.ui.bridge.InitAppParamModel
import com.bridenia.tanzania.ui.bridge.JSCallWebAppImpl
import com.bridenia.tanzania.ui.bridge.JSCallWebAppInterface
import com.bridenia.tanzania.ui.bridge.UserInfoModel
import com.bridenia.tanzania.utils.DeviceUtils
import com.bridenia.tanzania.viewModelsEx
import com.melberix.libnetwork.Network

import java.io.File
import java.util.Collections
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : BaseActivity(R.layout.activity_main) {

    /**
     * Null until setWebView looks it up, so every use goes through a safe call.
     */
    private var webView: WebView? = null

    /**
     * Holds the isFirstOpenHome flag used by onProgressChanged and the version check started by
     * checkVersion.
     */
    override val viewModel: HomeViewModel by viewModelsEx()

    private var heightProvider: HeightProvider? = null

    /**
     * Fallback start page when no local bundle exists; its host is also the only https host
     * isAppPage treats as part of the app.
     */
    private val remoteHomeUrl = "https://h5.lender.example/apps/#/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark status bar icons over a transparent bar; the page can later pick a bar colour
        // through setSystemBackground.
        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window?.statusBarColor = Color.TRANSPARENT

        // Order matters: initView sets isFirstOpenHome before any load, and setWebView must assign
        // webView before initData calls loadUrl, otherwise the safe call on the null view would
        // load nothing.
        showProgress()
        initView()
        setWebView()
        initData()

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent reloads the start page, so whatever page the WebView was showing is
        // replaced.
        initData()
    }

    override fun onPause() {
        super.onPause()
        // Lets the page react to leaving the foreground; the call is queued on lifecycleScope like
        // every callJS.
        callJS("onHide()")
    }

    override fun onResume() {
        super.onResume()
        // On first launch the page may not be loaded yet, which is why onProgressChanged also
        // sends onShow once when the first load completes.
        callJS("onShow()")
    }

    //region init data
    private fun initData() {
        try {
            // The local bundle wins whenever index.html exists, so the remote page is used only
            // when nothing has been unpacked.
            val indexFile = File("${this.cacheDir?.path ?: ""}/html/dist/index.html")
            if (indexFile.exists()) {
                printLog("---文件存在---")
                webView?.loadUrl("file://${indexFile.path}")
            } else {
                printLog("---文件不存在---")
                webView?.loadUrl(remoteHomeUrl)
            }
        } catch (e: Exception) {
            // Failures here are only logged, leaving the WebView blank apart from the progress
            // indicator.
            printLog("打开webView 失败: ${e.message}")

        }
    }

    private fun isAppPage(uri: Uri): Boolean {
        return when (uri.scheme?.lowercase()) {
            "file" -> {
                val path = uri.path ?: return false
                if (path.startsWith("/android_asset/")) return true
                try {
                    val base = File(this.cacheDir, "html").canonicalPath + File.separator
                    File(path).canonicalPath.startsWith(base)
                } catch (e: Exception) {
                    false
                }
            }
            "https" -> uri.host != null && uri.host.equals(Uri.parse(remoteHomeUrl).host, ignoreCase = true)
            else -> false
        }
    }

    private fun initView() {
        viewModel.isFirstOpenHome = true

        // Always enabled, so the system back action never closes the activity directly; the page
        // decides what backPage() does.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                callJS("backPage()")
            }
        })
    }

    //region 配置WebView
    private fun setWebView() {
        webView = findViewById(R.id.webView)
        val settings = webView?.settings
        //是否允许执行js代码
        settings?.javaScriptEnabled = true
        // 设置出现缩放工具
        settings?.builtInZoomControls = false//是否可缩放
        //页面支持缩放
        settings?.setSupportZoom(true)
        //是否使用预览模式加载界面。
        settings?.loadWithOverviewMode = true
        //使用广泛的窗口视图
        settings?.useWideViewPort = true
        // Location requests from pages are answered by onGeolocationPermissionsShowPrompt below.
        settings?.setGeolocationEnabled(true)
        settings?.domStorageEnabled = true
        settings?.databaseEnabled = true
        // Points WebView database storage at an app-private directory named database.
        val databasePath = this.applicationContext.getDir("database", Context.MODE_PRIVATE).path
        settings?.databasePath = databasePath
        settings?.allowFileAccess = true
        settings?.allowContentAccess = true
        settings?.databaseEnabled = true
        settings?.loadsImagesAutomatically = true
        settings?.javaScriptCanOpenWindowsAutomatically = true
        // An https page may not load http subresources.
        settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        webView?.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView?.setInitialScale(1)

        // Pages loaded from file URLs cannot use them to read other files or make cross-origin
        // requests.
        settings?.allowFileAccessFromFileURLs = false
        settings?.allowUniversalAccessFromFileURLs = false

        webView?.webChromeClient = object : WebChromeClient() {

            // Sends page console output to the app log; returning true tells WebView the message
            // was handled.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                printLog("WebView------ ${consoleMessage?.message()}")
                return true
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Grants location to the requesting origin without retaining the decision (third
                // argument false), so each later request asks again.
                callback?.invoke(origin, true, false)

            }


            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                return super.onJsAlert(view, url, message, result)

            }

            // Progress can reach 100 more than once, for example on each reload. The flag limits
            // the extra onShow to the first completed load, while dismissProgress runs every time.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress >= 100) {
                    if (viewModel.isFirstOpenHome) {
                        callJS("onShow()")
                        viewModel.isFirstOpenHome = false
                    }
                    dismissProgress()
                }

            }

        }

        webView?.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                printLog("---onPageFinished---$url")
                super.onPageFinished(view, url)

            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                printLog("---onPageStarted---$url")
                super.onPageStarted(view, url, favicon)
            }

            // If the default handling yields a response, its header map is replaced by the single
            // allow-all-origins header.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val response = super.shouldInterceptRequest(view, request)
                response?.responseHeaders = Collections.singletonMap("Access-Control-Allow-Origin", "*")
                return response
            }


            // Returns true in every case, so WebView never navigates on its own. App pages and
            // null URLs are loaded explicitly; a null URL falls back to the bundled asset index.
            // Anything else is handed to another app through ACTION_VIEW, and failures such as no
            // matching app are only logged.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString()
                printLog("---shouldOverrideUrlLoading---$url")
                val uri = request?.url
                if (url == null || uri == null || isAppPage(uri)) {
                    view?.loadUrl(url ?: "file:///android_asset/html/index.html")
                } else {
                    try {
                        this@MainActivity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: Exception) {
                        printLog("open url error: ${e.message}")
                    }
                }
                return true
            }

        }
        // The page reaches the listener under the name Android. listener is a property initialised
        // when the activity is constructed, so it already exists when onCreate calls setWebView.
        webView?.let { webView ->
            webView.addJavascriptInterface(JSCallWebAppInterface(webView, listener), "Android")
        }
    }
    //endregion

    /**JS */
    private val listener = object : JSCallWebAppImpl() {

        // The value is delivered from a lifecycleScope coroutine, so the callback is not invoked
        // if the activity is destroyed first.
        override fun getData(key: String, callback: ((Any?) -> Unit)?) {
            lifecycleScope.launch {
                callback?.invoke(AppDataManager.instance.getData(key))
            }
        }

        // Expects a JSON string matching InitAppParamModel. A null or unparsable string is logged
        // and ignored. Otherwise Network is initialised with the base URL, or an empty string when
        // it is missing, and the whole model is stored as synced page data.
        override fun initAppParam(params: String?) {
            printLog("webApp handle from h5: $params")
            try {
                params?.let {
                    val info = Gson().fromJson(params, InitAppParamModel::class.java)
                    if (info != null) {
                        // The final false is passed through to Network.init unchanged.
                        Network.init(this@MainActivity.applicationContext, info.apiBaseUrl ?: "", info.language, false)
                        AppDataManager.instance.setH5SyncData(info)
                    }
                }
            } catch (e: Exception) {
                printLog("initAppParam e: ${e.message}")
            }
        }

        override fun saveData(key: String, value: String?) {
            AppDataManager.instance.setData(key, value)
        }

        // Parses the JSON into UserInfoModel, stores it and hands its access token to Network for
        // later requests. A null string skips both steps, and parse errors are logged.
        override fun setUserInfo(info: String?) {
            try {
                val userInfo = Gson().fromJson(info, UserInfoModel::class.java)
                info?.let {
                    AppDataManager.instance.setUserInfo(userInfo)
                    //设置网络请求的Token;
                    Network.setToken(userInfo.accessToken)
                }
            } catch (e: Exception) {
                printLog("setUserInfo e: ${e.message}")
            }

        }

        // Collects the device details on lifecycleScope and returns them to the page as one JSON
        // string.
        override fun getDeviceInfo(callback: ((String?) -> Unit)?) {
            lifecycleScope.launch {
                val deviceInfoInfoModel = DeviceInfoInfoModel().apply {
                    appVersion = DeviceUtils.getVersionName()
                    deviceModel = DeviceUtils.getPhoneModel()
                    // The device id comes from AppDataManager rather than DeviceUtils.
                    deviceId = AppDataManager.instance.getUUID(this@MainActivity)
                    // Example: a system version of 13 is reported as "Android+13".
                    osVersion = "Android+${DeviceUtils.getSystemVersion()}"
                    networkType = DeviceUtils.getNetworkType()
                    storage = DeviceUtils.getTotalStorageSpace().toString()
                    usedStorage = DeviceUtils.getUsedStorageSpace().toString()
                    brand = DeviceUtils.getPhoneProducer()
                    model = DeviceUtils.getPhoneModel()
                    simCard = DeviceUtils.getOperatorName()
                    macAddress = DeviceUtils.getMacAddress()
                    resolutionPower = DeviceUtils.getDisplayMetrics()
                    packageName = "com.example.app"
                    isRoot = DeviceUtils.isDeviceRooted(this@MainActivity)
                    statusBarHeight = DeviceUtils.getStatusBarHeight(this@MainActivity)
                }

                callback?.invoke(deviceInfoInfoModel.toJsonString())
            }
        }

        // Opens the link in WebViewActivity, passing url, title and the optional colour through
        // its intent extras.
        override fun openOutLink(url: String, title: String, color: String?) {
            lifecycleScope.launch {
                withContext(Dispatchers.Main) {
                    val intent = Intent(this@MainActivity, WebViewActivity::class.java)
                    intent.putExtra(WebViewActivityKt.KEY_URL, url)
                    intent.putExtra(WebViewActivityKt.KEY_TITLE, title)
                    intent.putExtra(WebViewActivityKt.KEY_COLOR, color)
                    this@MainActivity.startActivity(intent)
                }

            }
        }

        // DeviceUtils decides between an external browser and in-app display based on
        // isOpenOutBrowser.
        override fun openWebPage(url: String, isOpenOutBrowser: Boolean) {
            lifecycleScope.launch {
                withContext(Dispatchers.Main) {
                    DeviceUtils.openWebPage(this@MainActivity, url, isOpenOutBrowser)
                }

            }
        }

        override fun dismissLoading() {
            lifecycleScope.launch {
                withContext(Dispatchers.Main) {
                    this@MainActivity.dismissProgress()
                }

            }
        }

        override fun showLoading() {
            lifecycleScope.launch {
                withContext(Dispatchers.Main) {
                    this@MainActivity.showProgress()
                }

            }
        }

        // Calls from the page can arrive off the main thread, so the toast is posted with
        // runOnUiThread.
        override fun showToast(message: String) {
            printLog("===showToast: $message")
            this@MainActivity.runOnUiThread {
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
            }
        }

        /** 需要　打电话权限 */
        override fun callPhone(phone: String?) {
            if (!phone.isNullOrEmpty()) {
                this@MainActivity.intentRegister.requestPermission(Manifest.permission.CALL_PHONE) {
                    if (it) {
                        this@MainActivity.startActivity(Intent(Intent.ACTION_CALL).apply {
                            data = Uri.parse("tel:${phone.filter { c -> c.isDigit() }}")
                        })
                    }
                }
            }
        }

        // Starts a version check only when no update is already running and the current activity
        // name recorded by AppDataManager contains MainActivity.
        override fun checkVersion() {
            if (!AppDataManager.instance.updateProcessing) {
                AppDataManager.instance.currentActivityName?.let {
                    if (it.contains(MainActivity::class.java.simpleName)) {
                        printLog("----------h5 主动调用check version----------")
                        lifecycleScope.launch {
                            withContext(Dispatchers.Main) {
                                this@MainActivity.viewModel.sendCheckVersionRequest()
                            }
                        }
                    }
                }

            }
        }

        override fun goPhoneHome() {
            this@MainActivity.moveTaskToBack(true)
        }


        // Uses the SIM's ISO country code, and falls back to the default locale's country when the
        // telephony service is missing or the code is empty.
        override fun getCountryCode(callback: ((Any?) -> Unit)?) {
            val telephony = this@MainActivity.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            callback?.invoke(telephony?.simCountryIso?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().country)
        }

        // Finishes this activity only; the process is not ended here.
        override fun killApp() {
            this@MainActivity.finish()
        }

        // Opens the system details screen for this app, identified by a package: URI built from
        // its package name.
        override fun openAppSysSettings() {
            lifecycleScope.launch {
                withContext(Dispatchers.Main) {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.fromParts("package", this@MainActivity.applicationContext.packageName, null)
                    this@MainActivity.startActivity(intent)
                }
            }
        }

        // A null colour becomes white. Color.parseColor accepts forms like #RRGGBB or #AARRGGBB;
        // an unparsable string is logged and the bar colour is left unchanged.
        override fun setSystemBackground(color: String?) {
            this@MainActivity.runOnUiThread {
                this@MainActivity.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                try {
                    this@MainActivity.window?.statusBarColor = Color.parseColor(color ?: "#FFFFFF")
                } catch (e: IllegalArgumentException) {
                    printLog("setSystemBackground error: ${e.message}")
                }
            }
        }

        // Builds a send link from the digits of the number and restricts the intent to one
        // package. If that app is absent, startActivity throws, and the error is logged and
        // ignored.
        override fun callWhatsUp(phone: String?) {
            try {
                if (!phone.isNullOrEmpty()) {
                    val uri: Uri = Uri.parse("https://api.whatsapp.com/send?phone=${phone.filter { c -> c.isDigit() }}")
                    val sendIntent = Intent(Intent.ACTION_VIEW, uri)
                    sendIntent.setPackage("com.whatsapp")
                    this@MainActivity.startActivity(sendIntent)
                }
            } catch (e: Exception) {
                printLog("call whats up error: ${e.message}")
            }
        }


        // The callback is passed to DeviceUtils, which reports the result through it.
        override fun showAppRating(callback: (Boolean) -> Unit) {
            lifecycleScope.launch {
                DeviceUtils.showAppRating(this@MainActivity, callback)
            }
        }

        override fun openAppStoreDetail() {
            lifecycleScope.launch {
                DeviceUtils.openAppStoreMarket(this@MainActivity)
            }
        }


    }

    /**
     * Runs the given script through evaluateJavascript on lifecycleScope and logs whatever value
     * the page returns. Nothing happens while webView is null.
     */
    private fun callJS(jsCall: String) {
        lifecycleScope.launch {
            webView?.evaluateJavascript("javascript:${jsCall}") {
                printLog("callJS: $jsCall ----- value: $it")
            }
        }

    }
    //endregion

    fun hideInputMethod(context: Activity) {
        // Without a focused view there is no window token to close the keyboard against, so
        // nothing happens.
        if (context.currentFocus != null) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(context.currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Hides the keyboard for the window that holds the given view, whether or not that view has
     * focus.
     */
    fun hideInputMethod(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun showInputMethod(context: Context, view: View?) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT makes this a request that was not explicitly made by the user, so the
        // system may decline to show the keyboard.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**旋转*/
    fun rotateAnimation(): Animation {
        // One full turn about the view's centre every 1000 ms at constant speed, repeating until
        // cancelled, after a 10 ms start delay.
        return RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).also {
            it.interpolator = LinearInterpolator()
            it.duration = 1000L
            it.repeatCount = Animation.INFINITE
            it.fillAfter = false
            it.startOffset = 10L
        }
    }

    /**逆旋转*/
    fun rotateReverseAnimation(): Animation {
        // Same timing as rotateAnimation but turning from 360 to 0, the opposite direction.
        return RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).also {
            it.interpolator = LinearInterpolator()
            it.duration = 1000L
            it.repeatCount = Animation.INFINITE
            it.fillAfter = false
            it.startOffset = 10L
        }
    }

    //region 旋转
    /**
     * 进度条圆圈旋转动画
     */
    fun rotateViewAnimator(view: View): ObjectAnimator {
        // Animates the view's rotation property from 0 to 360 degrees each second, restarting at 0
        // after each turn and repeating until the caller cancels it.
        return ObjectAnimator.ofFloat(view, "rotation", 0f, 360f).apply {
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            duration = 1000
        }
    }
    //endregion

}
