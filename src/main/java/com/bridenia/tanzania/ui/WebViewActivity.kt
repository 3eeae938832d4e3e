/*
 * Shows one web page in a WebView beneath a coloured title bar with a back button. The address,
 * title and colour come from the launching Intent's extras. onCreate binds the views, configures
 * the WebView and its two clients, then reads the extras. onNewIntent reads new extras into the
 * same WebView. Every address, whether it comes from the Intent or from a link the page follows,
 * passes through isLoadableUrl before it is loaded, and the page's loading progress drives the
 * progress bar. The input-method helpers and the rotation animations are not called from within
 * this class.
 */
package com.bridenia.tanzania.ui

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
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
import android.widget.ImageView
import android.widget.TextView

import com.airpesa.cash.tz.R
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.bridenia.tanzania.BaseActivity
import com.bridenia.tanzania.extension.printLog

class WebViewActivity : BaseActivity(R.layout.activity_webview) {

    private var backBtn: ImageView? = null
    private var webViewTitle: TextView? = null
    private var progress: LinearProgressIndicator? = null

    /**
     * Assigned in setWebView. initData and both clients reach it through safe calls, so it must be
     * set before initData runs or nothing is loaded.
     */
    private var webView: WebView? = null

    private fun initData(intent: Intent?) {
        val url = intent?.getStringExtra(WebViewActivityKt.KEY_URL)
        val title = intent?.getStringExtra(WebViewActivityKt.KEY_TITLE)

        // A colour string that Color.parseColor rejects becomes null here, so a bad extra falls
        // back to the default look instead of throwing in parseColor below.
        val keyColor = intent?.getStringExtra(WebViewActivityKt.KEY_COLOR)?.takeIf { runCatching { Color.parseColor(it) }.isSuccess }
        val color = keyColor.run {
            if (this.isNullOrEmpty()) Color.WHITE else Color.parseColor(this)
        }
        // A valid custom colour always gets a white title and back icon; for example "#1565C0"
        // gives a blue bar with white text. With no usable colour the bar is white with black
        // text.
        val titleColor = keyColor.run {
            if (this.isNullOrEmpty()) Color.BLACK else Color.WHITE
        }

        webViewTitle?.setBackgroundColor(color)
        webViewTitle?.text = title ?: ""
        webViewTitle?.setTextColor(titleColor)
        backBtn?.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN)
        // A missing URL becomes an empty string, which has no scheme, so isLoadableUrl passes it
        // on to loadUrl.
        val targetUrl = url ?: ""
        if (isLoadableUrl(targetUrl)) {
            webView?.loadUrl(targetUrl)
        }

        // Assigning this flag replaces any other system UI flags and asks for dark status bar
        // icons, while the bar itself takes the same colour as the title.
        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window?.statusBarColor = color
    }

    private fun isLoadableUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        if (!"file".equals(uri.scheme, ignoreCase = true)) return true
        // A file URI without a path is refused.
        val path = uri.path ?: return false
        return path.startsWith("/android_asset/") && uri.pathSegments.none { it == ".." }
    }

    private fun initView() {
        progress = findViewById(R.id.progress)
        webViewTitle = findViewById(R.id.webViewTitle)
        backBtn = findViewById<ImageView>(R.id.backBtn)?.apply {
            setOnClickListener { finish() }
        }
    }

    /**
     * Configures the settings and attaches both clients, so it must run before initData for the
     * first load to use them.
     */
    private fun setWebView() {
        webView = findViewById(R.id.webView)
        webView?.settings?.apply {

            javaScriptEnabled = true  // 是否支持JavaScript
            setBuiltInZoomControls(false)  // 设置内置的缩放控件。若为false，则该WebView不可缩放
            setSupportZoom(true)  // 是否支持缩放
            loadWithOverviewMode = true  // 缩放至屏幕的大小
            useWideViewPort = true  // 是否支持视图宽
            // Geolocation is switched on here, but onGeolocationPermissionsShowPrompt below denies
            // every request.
            setGeolocationEnabled(true)

            domStorageEnabled = true  // 启用DOM存储

            allowFileAccess = true
            allowContentAccess = true
            databaseEnabled = true  // 启用数据库
            loadsImagesAutomatically = true  // 自动加载图片
            javaScriptCanOpenWindowsAutomatically = true  // 允许JS自动打开窗口
            // 不允许HTTPS页面加载HTTP内容
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            webView?.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            webView?.setInitialScale(1)//最小缩放等级
            allowFileAccessFromFileURLs = false//不允许通过file协议内加载的JavaScript读取其他文件的内容
            allowUniversalAccessFromFileURLs = false//不允许file协议内的JavaScript跨域访问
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

            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                val response = super.shouldInterceptRequest(view, request)
                response?.responseHeaders = mapOf("Access-Control-Allow-Origin" to "*")
                return response
            }

            // Returns true for every request, so the WebView never follows a link by itself. Each
            // link is reloaded through loadUrl only if isLoadableUrl accepts it; a refused link is
            // dropped and the current page stays.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val loadUrl = request?.url?.toString()
                printLog("---shouldOverrideUrlLoading---$loadUrl")
                // A request without a URL falls back to the bundled index page under
                // android_asset.
                val targetUrl = loadUrl ?: "file:///android_asset/html/index.html"
                if (isLoadableUrl(targetUrl)) {
                    view?.loadUrl(targetUrl)
                }
                return true
            }

        }
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                printLog("WebView------ ${consoleMessage?.message()}")
                // Returning true marks the message as handled, so it reaches only printLog.
                return true
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // Denies the origin and passes false for retain, so the answer is not remembered
                // and the next request comes back to this method.
                callback?.invoke(origin, false, false)
            }

            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                return super.onJsAlert(view, url, message, result)
            }

            // Progress runs from 0 to 100. At 100 dismissProgress is called and the bar is hidden;
            // below 100 the bar is shown at the current value, e.g. 40 shows a bar at 40.
            override fun onProgressChanged(view: WebView?, value: Int) {
                super.onProgressChanged(view, value)
                if (value >= 100) {
                    dismissProgress()
                }
                progress?.visibility = if (value < 100) View.VISIBLE else View.GONE
                progress?.progress = value
            }
        }
    }

    /**
     * Does nothing when no view in the activity has focus; otherwise it closes the keyboard using
     * the focused view's window token.
     */
    fun hideInputMethod(context: Activity) {
        context.currentFocus?.let {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
            imm.hideSoftInputFromWindow(context.currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    fun hideInputMethod(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun showInputMethod(context: Context, view: View?) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The order matters: initData uses the views and WebView found by the two earlier calls. Run
     * first, its safe calls would silently do nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        setWebView()
        initData(intent)
    }

    /**
     * A new Intent for an existing instance recolours the title bar and loads the new address in
     * the same WebView, keeping its back history.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        initData(intent)
    }

    /**
     * Spins a view once per second around its own centre, repeating forever after a 10 ms start
     * offset. With fillAfter false the view is drawn unrotated once the animation ends. As a view
     * Animation it transforms only the drawing, not the view's rotation property.
     */
    fun rotateAnimation(): Animation {
        return with(RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)) {
            interpolator = LinearInterpolator()
            duration = 1000
            repeatCount = Animation.INFINITE
            fillAfter = false
            startOffset = 10
            this
        }
    }

    /**
     * Same timing as rotateAnimation but turning from 360 to 0 degrees, so it spins the opposite
     * way.
     */
    fun rotateReverseAnimation(): Animation {
        return with(RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)) {
            interpolator = LinearInterpolator()
            duration = 1000
            repeatCount = Animation.INFINITE
            fillAfter = false
            startOffset = 10
            this
        }
    }

    /**
     * Unlike the two Animations, this animator changes the view's rotation property itself, one
     * full turn per second, restarting from 0 forever. The caller must start it and later cancel
     * it.
     */
    fun rotateViewAnimator(view: View): ObjectAnimator {
        return with(ObjectAnimator.ofFloat(view, "rotation", 0F, 360F)) {
            repeatMode = ObjectAnimator.RESTART
            interpolator = LinearInterpolator()
            repeatCount = ObjectAnimator.INFINITE
            duration = 1000
            this
        }
    }
}
