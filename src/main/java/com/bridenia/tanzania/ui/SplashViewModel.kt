package com.bridenia.tanzania.ui

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import androidx.lifecycle.SavedStateHandle
import com.bridenia.tanzania.BaseViewModel
import com.bridenia.tanzania.extension.printLog
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class SplashViewModel(application: Application, savedStateHandle: SavedStateHandle) : BaseViewModel(application, savedStateHandle)  {

    /**
     * Density relative to the 160 dpi baseline, for example 480 dpi gives 3.0.
     */
    fun getScale(context: Context): Float {
        return context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
    }

    /**
     * dp转px
     *
     * @param dpValue dp值
     * @param context context
     * @return px值
     */
    fun dp2px(dpValue: Float, context: Context): Int {
        // Adding 0.5 before truncation rounds positive results to the nearest pixel. For example,
        // 10 dp at 440 dpi gives 27.5 + 0.5 = 28.
        return (dpValue * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT) + 0.5f).toInt()
    }

    /**
     * dp转px
     *
     * @param dpValue dp值
     * @param context context
     * @return px值
     */
    fun dp2px(context: Context, dpValue: Float): Int {
        // Same as the overload above, with the parameter order swapped.
        return (dpValue * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT) + 0.5f).toInt()
    }

    /**
     * px转dp
     *
     * @param pxValue px值
     * @param context context
     * @return dp值
     */
    fun px2dp(pxValue: Float, context: Context): Int {
        // For example, 45 px at 480 dpi gives 15 + 0.5, which truncates to 15.
        return (pxValue * DisplayMetrics.DENSITY_DEFAULT / context.resources.displayMetrics.densityDpi + 0.5f).toInt()
    }

    /**
     * px转dp
     *
     * @param pxValue px值
     * @param context context
     * @return dp值
     */
    fun px2dp(context: Context, pxValue: Float): Int {
        return (pxValue * DisplayMetrics.DENSITY_DEFAULT / context.resources.displayMetrics.densityDpi + 0.5f).toInt()
    }

    /**
     * px 转 sp
     *
     * @param pxValue px值
     * @param context context
     * @return sp值
     */
    fun px2sp(pxValue: Float, context: Context): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        // scaledDensity includes the user's font size setting, so results change with it.
        return (pxValue / fontScale + 0.5f).toInt()
    }

    /**
     * px 转 sp
     *
     * @param pxValue px值
     * @param context context
     * @return sp值
     */
    fun px2sp(context: Context, pxValue: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (pxValue / fontScale + 0.5f).toInt()
    }

    /**
     * sp转px
     *
     * @param spValue sp值
     * @param context context
     * @return px值
     */
    fun sp2px(spValue: Float, context: Context?): Int {
        // With a null context, the system resources' metrics are used instead.
        val res = context?.resources ?: Resources.getSystem()
        val fontScale = res.displayMetrics.scaledDensity
        return (spValue * fontScale + 0.5f).toInt()
    }
    /**
     * sp转px
     *
     * @param spValue sp值
     * @param context context
     * @return px值
     */
    fun sp2px(context: Context?, spValue: Float): Int {
        val res = context?.resources ?: Resources.getSystem()
        val fontScale = res.displayMetrics.scaledDensity
        return (spValue * fontScale + 0.5f).toInt()
    }

     /**
      * Copies the bundled zip from assets into the cache dir, replacing any earlier copy, then
      * extracts it into html below that dir. Any exception is logged and gives false, so the caller
      * can leave the versions unrecorded and extract again on the next launch.
      */
     fun unZipAssetsToCacheDir(): Boolean {
        try {
            val baseDir = "${viewContext?.cacheDir?.path ?: ""}/"
            val baseDirFile = File(baseDir)
            if (!baseDirFile.exists()) {
                baseDirFile.mkdirs()
            }
            val initZipPath = "${baseDir}initAppH5.zip"
            val initZipFile = File(initZipPath)
            if (initZipFile.exists()) {
                initZipFile.delete()
                initZipFile.createNewFile()
            }
            val inputStream: InputStream? = viewContext?.assets?.open("initAppH5.zip")
            val fileOutputStream = FileOutputStream(initZipPath)
            try {
                val buffer = ByteArray(1024)
                var len = 0
                // The loop ends at end of stream (-1), or at once when the asset stream is null (0).
                while ((inputStream?.read(buffer) ?: 0).also { len = it } > 0) {
                    fileOutputStream.write(buffer, 0, len)
                }
                fileOutputStream.flush()
            } finally {
                fileOutputStream.close()
                inputStream?.close()
            }
            if (File(initZipPath).exists()) {
                upZipFile(initZipFile, "$baseDir/html/")
            }

            printDirFile(baseDir)
            return true
        } catch (e: Exception) {
            printLog("copy 初始化zip并解压  失败: ${e.message}")
            return false
        }
    }
}
