/*
 * Shows the splash screen with an edge-to-edge layout, a transparent status bar with light-mode
 * icons, and a loading label driven by the view model. initData waits until the data store is
 * ready, extracts the bundled web assets when the stored app version differs from the current
 * literal, records the versions, then asks the view model to check the version. onCreate runs
 * initView before initData and initObserve, so tvLoading is bound before the observer writes to
 * it.
 */
package com.bridenia.tanzania.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.airpesa.cash.tz.R
import com.bridenia.tanzania.BaseActivity
import com.bridenia.tanzania.extension.printLog
import com.bridenia.tanzania.model.datamanager.AppDataManager
import com.bridenia.tanzania.viewModelsEx
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("CustomSplashScreen")
class SplashActivity : BaseActivity(R.layout.activity_splash) {

    private var tvLoading: TextView? = null
    override val viewModel by viewModelsEx<SplashViewModel>()

    private fun initData() {
        // Until isInitDataStoreCompleted is true, this waits 200 ms and calls initData again,
        // which launches a new coroutine each time; because lifecycleScope is cancelled with the
        // activity, the polling stops on destroy.
        lifecycleScope.launch {
            if (!AppDataManager.instance.isInitDataStoreCompleted) {
                delay(200)
                initData()
                return@launch
            }
            val deviceUUID = AppDataManager.instance.getUUID(this@SplashActivity)
            printLog("--------------------------------deviceUUID: $deviceUUID")
            val appVersion = AppDataManager.instance.getAppVersion()
            // Re-extract the bundled web assets when the stored app version differs
            var extracted = true
            // A missing stored version also counts as a mismatch, so a first launch always
            // extracts.
            if (appVersion == null || appVersion != "2.0.1") {
                extracted = viewModel.unZipAssetsToCacheDir()
                if (extracted) AppDataManager.instance.setWebVersion("2.0.1")
            }
            val webVersion = AppDataManager.instance.getWebVersion()
            printLog("webVersionNo-----:$webVersion")
            // This is saved after the comparison and only once the assets are extracted, so a later
            // launch with the same stored literal skips extraction and a failed one tries again.
            if (extracted) AppDataManager.instance.setAppVersion("2.0.1")
            viewModel.sendCheckVersionRequest()
        }
    }

    private fun initObserve() {
        viewModel.splashShowLoadingLiveData.observe(this) {
            // A null value is ignored; true shows the label with the loading text and false hides
            // it.
            it?.let {
                tvLoading?.text = getString(R.string.resource_loading_please_wait_tz)
                tvLoading?.visibility =
                    if (it) View.VISIBLE else View.GONE
            }
        }
    }

    private fun initView() {
        tvLoading = findViewById(R.id.tvLoading)
    }

    /**
     * Only 0, 1 and 2 have their own unit; null and any other index fall back to "mi".
     */
    fun getLengthUnit(lengthUnitIndex: Int?): String {
        return when (lengthUnitIndex) {
            0 -> "feet"
            1 -> "km"
            2 -> "meter"
            else -> "mi"
        }
    }

    /**
     * Only 0, 1 and 2 have their own unit; null and any other index fall back to "Sec".
     */
    fun getTimeUnit(timeUnitIndex: Int?): String {
        return when (timeUnitIndex) {
            0 -> "Hour"
            1 -> "Min"
            2 -> "Msec"
            else -> "Sec"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(
            window,
            false
        ) // true to fit content below status bar
        window?.apply {
            statusBarColor = Color.TRANSPARENT
        }
        // full screen and support status bar color (light) change
        val windowInsetsController = WindowCompat.getInsetsController(
            window,
            window.decorView
        )
        windowInsetsController?.isAppearanceLightStatusBars = true

        initView()
        initData()
        initObserve()
    }
}
