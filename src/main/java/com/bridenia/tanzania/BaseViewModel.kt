/*
 * Shared view-model base. It copies a screen's arguments into saved state, asks the server whether
 * newer app or web versions exist, and downloads and unpacks a web bundle. sendCheckVersionRequest
 * sets up Network from the stored page sync data and user token, posts the outcome to
 * checkVersionLiveData, and keeps the offered web version in AppDataManager.webVerNoTemp.
 * downloadFile writes that pending value as the stored web version only after a successful unpack,
 * so the check has to run before the download. splashShowLoadingLiveData is true from the start of
 * a download until it ends.
 */
package com.bridenia.tanzania

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.bridenia.tanzania.extension.EXBaseViewModel
import com.bridenia.tanzania.extension.printLog
import com.bridenia.tanzania.model.datamanager.AppDataManager
import com.bridenia.tanzania.ui.CheckVersionResult
import com.melberix.libnetwork.Network
import com.melberix.libnetwork.repo.net.RepositoryFactory
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

open class BaseViewModel(application: Application, private val savedStateHandle: SavedStateHandle) :
    EXBaseViewModel(application) {

    val checkVersionLiveData = MutableLiveData<CheckVersionResult?>()
    val splashShowLoadingLiveData = MutableLiveData<Boolean?>()

    override fun onAttach(bundle: Bundle?) {
        // Each bundle key is copied under the same name, so reads through savedStateHandle see the
        // screen's arguments. A null bundle copies nothing.
        bundle?.keySet()?.forEach { savedStateHandle.set(it, bundle.get(it)) }
    }

    /** Clears a handled result, so that it is not handled again. */
    fun setCheckVersionLiveData() {
        checkVersionLiveData.value = null
    }

    fun sendCheckVersionRequest() {
        // This flag is raised before the request starts, and nothing in this class lowers it
        // again.
        AppDataManager.instance.updateProcessing = true
        viewModelScope.launch {
            // The base URL, language and token that the page last gave
            AppDataManager.instance.getH5SyncData()?.let {
                // Network is set up again only when sync data exists. A missing base URL is passed
                // as an empty string.
                Network.init(getApplication(), it.apiBaseUrl ?: "", it.language, false)
            }
            // The token is replaced only when user info is stored. Otherwise the token Network
            // already holds is kept.
            AppDataManager.instance.getUserInfo()?.let { Network.setToken(it.accessToken) }
            // The server gets the package name and the current app and web versions, with an empty
            // string for any that are unknown.
            val res = RepositoryFactory.INSTANCE.createRequest().sendCheckVersionRequest(
                getApplication<Application>().packageName,
                AppDataManager.instance.getAppVersion() ?: "",
                AppDataManager.instance.getWebVersion() ?: ""
            )
            // This stays pending until downloadFile unpacks the bundle. A null here would later be
            // stored as the web version.
            AppDataManager.instance.webVerNoTemp = res.data?.webVerNo
            // Success means only that res.error is null, so a result can count as successful even
            // when its data is null.
            checkVersionLiveData.postValue(CheckVersionResult(res.error == null, res.error, res.data))
        }
    }

    /**
     * Downloads the web app zip into the cache dir and unzips it into cacheDir/html/; the callback
     * gets (true, zip path) on the main thread, or (false, null) on any failure.
     */
    fun downloadFile(url: String, fileName: String?, callback: (Boolean?, String?) -> Unit) {
        // This uses value rather than postValue, so downloadFile must be called on the main
        // thread.
        splashShowLoadingLiveData.value = true
        viewModelScope.launch {
            // The download, the file write and the unzip all run on IO. The block yields the zip
            // path, or null after any exception.
            val filePath = withContext(Dispatchers.IO) {
                try {
                    val cacheDir = getApplication<Application>().cacheDir
                    // With no file name given, the zip is saved as webUpgrade.zip in the cache
                    // dir.
                    val zipFile = File(cacheDir, fileName ?: "webUpgrade.zip")
                    OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                        if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                        // A missing body makes the !! throw, and the catch below handles it like
                        // any other failure.
                        zipFile.outputStream().use { response.body!!.byteStream().copyTo(it) }
                    }
                    upZipFile(zipFile, "${cacheDir.path}/html/")
                    // This runs only after the unzip returns, so a failed download or unpack
                    // leaves the stored web version unchanged.
                    AppDataManager.instance.setWebVersion(AppDataManager.instance.webVerNoTemp)
                    zipFile.path
                } catch (e: Exception) {
                    printLog("downloadFile $url error: ${e.message}")
                    null
                }
            }
            // Back on the main thread, loading is cleared on both success and failure.
            splashShowLoadingLiveData.value = false
            callback(filePath != null, filePath)
        }
    }

    /**
     * Each entry name is resolved against folderPath, and parent directories are created as
     * needed. FileOutputStream replaces any existing file of the same name.
     */
    fun upZipFile(zipFile: File, folderPath: String) {
        ZipFile(zipFile).use { zip ->
            for (entry in zip.entries()) {
                val target = File(folderPath, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> FileOutputStream(target).use { input.copyTo(it) } }
                }
            }
        }
    }

    /**
     * Logs every regular file under path, recursing into subfolders.
     */
    fun printDirFile(path: String) {
        File(path).walk().filter { it.isFile }.forEach { printLog("file: ${it.path}") }
    }
}
