/*
 * Gathers device and app details, checks for root, and opens store, web and in-app review screens.
 * A context stored once by init serves the no-argument readers such as getNetworkType,
 * getMacAddress, getOperatorName, getDisplayMetrics and getVersionName, so init must run before
 * them. The other methods take a Context on each call. getUUID derives a stable id from the
 * platform's Android ID and also saves it through AppDataManager. isDeviceRooted combines an su
 * shell test with package lookups, and openWebPage picks Custom Tabs or the default viewer from
 * isChromeSupported and its flag.
 */
package com.bridenia.tanzania.utils

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.bridenia.tanzania.extension.printLog
import com.bridenia.tanzania.model.datamanager.AppDataManager
import com.melberix.libnetwork.utils.printLogTrace

import java.io.DataOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID

object DeviceUtils {

    /**
     * Shared context set by init and read by the no-argument methods; it stays null until init
     * runs.
     */
    @JvmField
    var context: Context? = null
    fun init(context: Context) {
        DeviceUtils.context = context
    }

    fun getPhoneModel(): String {
        return Build.MODEL
    }

    fun getPhoneProducer(): String {
        return Build.BRAND
    }

    fun getSystemVersion(): String {
        return Build.VERSION.RELEASE
    }

    fun getNetworkType(): String {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gives the typeName of the active network, or an empty string when no network is active.
        return cm.activeNetworkInfo?.typeName ?: ""
    }

    /**
     * Returns an empty string when the Wi-Fi state permission is missing or when no Wi-Fi manager
     * or connection info is available; otherwise it returns the address in upper case.
     */
    fun getMacAddress(): String {
        val permissionCheck = ContextCompat.checkSelfPermission(
            context!!,
            Manifest.permission.ACCESS_WIFI_STATE
        )
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return ""
        }
        val wifiMan =
            context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        return wifiMan?.connectionInfo?.macAddress?.uppercase(Locale.getDefault()) ?: ""
    }

    fun getOperatorName(): String {
        val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return if (tm != null) tm.networkOperatorName!! else ""
    }

    fun getDisplayMetrics(): String {
        val width = context?.resources?.displayMetrics?.widthPixels
        val height = context?.resources?.displayMetrics?.heightPixels
        // Width comes first, then height in pixels, so 1080 and 2340 give "1080*2340"; with no
        // context, both parts print as null.
        return "$width*$height"
    }

    fun getVersionName(): String {
        // 获取packagemanager的实例
        val packageManager = context!!.packageManager
        // getPackageName()是当前应用的包名
        var packInfo: PackageInfo? = null
        try {
            // Reads the versionName of this app's own package; the package manager throws
            // NameNotFoundException when the name is not found.
            packInfo = packageManager.getPackageInfo(context?.packageName!!, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return packInfo!!.versionName!!
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns its pixel size, or 0
     * when the id is not found or the context is null.
     */
    fun getStatusBarHeight(context: Context?): Int? {
        val resources = context?.resources
        val resourceId = resources?.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId != null && resourceId > 0) {
            context?.resources?.getDimensionPixelSize(resourceId)
        } else 0
    }

    fun getUUID(context: Context) = try {
        // A null Android ID becomes the text "null" through the template, so it still hashes to a
        // UUID.
        val androidId = "${
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        }"
        // nameUUIDFromBytes is deterministic, so the same Android ID gives the same UUID on every
        // call. When the ID equals the fixed string, a fresh random UUID is used instead, and it
        // differs on each call.
        val deviceUuid =
            if ("9774d56d682e549c" != androidId) UUID.nameUUIDFromBytes(androidId.toByteArray(
                StandardCharsets.UTF_8
            )) else UUID.randomUUID()
        deviceUuid.toString()
    } catch (e: Exception) {
        printLog(e)
        UUID.randomUUID().toString()
    }.also {
        if (!TextUtils.isEmpty(it))
            AppDataManager.instance.setUUId(it)
    }

    fun getTotalStorageSpace(): Long {
        val stat = StatFs(Environment.getDataDirectory().path)
        val blockSize = stat.blockSizeLong
        val totalBlocks = stat.blockCountLong
        return blockSize * totalBlocks
    }

    fun getUsedStorageSpace(): Long {
        val stat = StatFs(Environment.getDataDirectory().path)
        val blockSize = stat.blockSizeLong
        val availableBlocks = stat.availableBlocksLong
        val totalBlocks = stat.blockCountLong
        // Used space is block size times the blocks not available; for example, 4096-byte blocks
        // with 1,000,000 total and 250,000 available give 4096 * 750,000 = 3,072,000,000 bytes.
        return blockSize * (totalBlocks - availableBlocks)
    }

    // func is device rooted detection method
    fun isDeviceRooted(context: Context): Boolean {
        // Returns true when the su test succeeds or either of the two named packages is installed;
        // the checks run left to right and stop at the first true.
        return hasRoot(context.packageCodePath) || isPackageInstalled(
            "eu.chainfire.supersu",
            context
        ) || isPackageInstalled("eu.chainfire.supersu.pro", context)
    }

    // check whether any root packages is available in device
    fun isPackageInstalled(packageName: String, context: Context): Boolean {

        val pm = context.packageManager
        return try {
            // getPackageInfo throws NameNotFoundException for an absent package, which maps to
            // false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    }

    // func checking root status
    fun hasRoot(filePath: String): Boolean {
        // Asks an su shell to chmod the given path and then exit. True is returned once the
        // process is started, fed and waited on without an exception, whatever its exit code.
        val cmd = "chmod 777 $filePath"
        var os: DataOutputStream? = null
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec("su")
            os = DataOutputStream(process.outputStream)
            os.writeBytes("$cmd\n")
            os.writeBytes("exit\n")
            os.flush()
            process.waitFor()

        } catch (e: Exception) {
            return false
        } finally {
            // The stream is closed and the process destroyed on every path, including the early
            // false return.
            try {
                os?.close()
            } catch (e: IOException) {
                e.printLogTrace()
            }

            process?.destroy()
        }
        return true
    }

    fun openAppStoreMarket(context: Context?) {
        // Opens the store details page for the fixed package id. A short toast is shown when no
        // app handles the intent, and a null context does nothing.
        val uri: Uri = Uri.parse("market://details?id=com.airpesa.cash.tz")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        if (context != null) {
            try {
                context.startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "Couldn't launch the market !", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 是否具有CustomTabs(内置浏览器)
     */
    fun isChromeSupported(context: Context): Boolean {
        // Returns true when any service answers the Custom Tabs action within the one package set
        // below.
        val intent = Intent("android.support.customtabs.action.CustomTabsService")
        intent.setPackage("com.android.chrome")
        val list = context.packageManager.queryIntentServices(intent, 0)
        return list.isNotEmpty()
    }

    /**
     * 打开浏览器
     */
    fun openWebPage(context: Context, url: String, isOpenOutBrowser: Boolean?): Boolean {
        try {
            // Custom Tabs are used only when isOpenOutBrowser is exactly false and Chrome offers the
            // Custom Tabs service; true or null opens the default viewer.
            if (isChromeSupported(context) && isOpenOutBrowser == false) {
                printLog("内置启动: $url")
                CustomTabsIntent.Builder()
                    .build().apply {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    .launchUrl(context, Uri.parse(url))
            } else {
                printLog("启动默认浏览器: $url")
                // NEW_TASK lets the view intent start from a context that is not an Activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            // True only means the launch call returned; any exception is logged and gives false.
            return true
        } catch (e: Exception) {
            printLog("openWebPage 打开浏览器失败: ${e.message}")
        }

        return false
    }

    /**
     * Requests review info first and launches the review flow only when that request succeeds. The
     * callback gets true when the flow task succeeds and false when either step fails, once per
     * call.
     */
    fun showAppRating(activity: Activity, callback: (Boolean) -> Unit) {
        val manager = ReviewManagerFactory.create(activity)
        val request: Task<ReviewInfo> = manager.requestReviewFlow()

        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener { flowTask ->
                    val str = if (flowTask.isSuccessful) {
                        // The flow has finished.
                        callback(true)
                        "showAppRating POP complete successfully"
                    } else {
                        // There was some problem.
                        callback(false)
                        "-------------------" + flowTask.exception?.message
                    }
                    printLog(str)
                }
            } else {
                // The callback fires first, so the caller is told of the failure whatever the
                // exception type; only a ReviewException has an error code.
                callback(false)
                val reviewErrorCode: Int? =
                    (task.exception as? ReviewException)?.errorCode
                printLog("showAppRating error: $reviewErrorCode")
            }
        }
    }
}
