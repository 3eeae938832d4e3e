/*
 * Runs the app's version check end to end against StubApiServer and checks where each case leaves
 * the app. Each test sets the stub's latest versions, zip or remark before the check runs,
 * launches the splash and waits on host.next for the screen that follows. It then reads the
 * outcome back from the stub's recorded requests, the data store and the unpacked files under
 * cacheDir/html. checkResult makes its own view model, so a check's posted result can be read when
 * no screen acts on it. Several tests pause with waitUntil(ms) { false } so that late requests are
 * recorded before they are counted.
 */
package com.bridenia.tanzania

import android.content.DialogInterface
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import com.airpesa.cash.tz.R
import com.bridenia.tanzania.app.MyApplication
import com.bridenia.tanzania.model.datamanager.AppDataManager
import com.bridenia.tanzania.ui.CheckVersionResult
import com.bridenia.tanzania.ui.MainActivity
import com.bridenia.tanzania.ui.SplashActivity
import com.bridenia.tanzania.ui.bridge.JSCallWebAppInterface
import com.bridenia.tanzania.utils.datastore.DataStorageFactory
import com.melberix.libnetwork.NetWorkConstants
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubApiServer

class VersionCheckTest : AppTest() {
    /**
     * Read back after extraction as html/dist/index.html and html/dist/app.js, which shows the
     * zip's own paths are kept under the html folder.
     */
    private val updatedZip = zipOf("dist/index.html" to "<h1>updated</h1>", "dist/app.js" to "var v = 2;")

    /**
     * Filters the given server's recorded requests to version checks only; the relaunch test
     * passes its second server here.
     */
    private fun checks(server: StubApiServer = this.server) = server.requests.filter { it.path == "/api/system/coll/system/checkVersion" }
    private fun stored(key: String) = runBlocking { DataStorageFactory.createDataStore().getString(key) }
    /**
     * Collects every non-null value posted after this call, in order, which lets tests assert an
     * exact sequence such as showing then hiding the loading state.
     */
    private fun <T : Any> recorded(data: LiveData<T?>) = ArrayList<T>().also { list -> data.observeForever { if (it != null) list += it } }
    private fun launchSplash() = host.launch() as SplashActivity

    /** The result that a check posts, seen from a view model that no screen handles. */
    private fun checkResult(): CheckVersionResult {
        val viewModel = BaseViewModel(host.app, SavedStateHandle())
        val results = recorded(viewModel.checkVersionLiveData)
        viewModel.sendCheckVersionRequest()
        // single() below fails if the check posted more than one result.
        assertTrue(host.waitUntil { results.isNotEmpty() })
        return results.single()
    }

    @Test
    fun newInstallKeepsUuidExtractsWebAppAndSendsOneCheck() {
        // storage still setting up when the splash starts
        assertTrue(host.waitUntil { AppDataManager.instance.isInitDataStoreCompleted })
        // Pretends storage is still initialising, so the splash has to wait for the flag before it
        // goes on.
        AppDataManager.instance.isInitDataStoreCompleted = false
        launchSplash()
        // The condition is never true, so this is a fixed 600 ms pause while the flag stays false.
        host.waitUntil(600) { false }
        AppDataManager.instance.isInitDataStoreCompleted = true
        val main = host.next()!!

        val uuid = runBlocking { AppDataManager.instance.getUUID(main) }
        // 36 is the length of a standard hyphenated UUID string (8-4-4-4-12).
        assertEquals(36, uuid!!.length)
        assertTrue(host.waitUntil {
            stored(AppDataManager.KEY_UUID) == uuid && stored(AppDataManager.KEY_APP_VERSION_NO) == "2.0.1" && stored(AppDataManager.KEY_WEB_VERSION_NO) == "2.0.1"
        })
        assertTrue(File(main.cacheDir, "html/dist/index.html").isFile)
        // Gives a duplicate check time to arrive, so single() below would catch it.
        host.waitUntil(500) { false }
        val check = checks().single()
        assertEquals(mapOf("packageId" to "com.airpesa.cash.tz", "appVerNo" to "2.0.1", "webVerNo" to "2.0.1"), check.query)
        assertEquals("102", check.headers["appid"])
        assertEquals("sw", check.headers["local-language"])
    }

    @Test
    fun newAppVersionAloneOpensMainScreen() {
        server.latestAppVerNo = "2.1.0"
        launchSplash()
        assertTrue(host.next() is MainActivity)
    }

    @Test
    fun unreachableServerIsCarriedAsErrorAndMainScreenOpens() {
        // With nothing listening, the connection fails and the check posts error code "-1" instead
        // of a server reply.
        server.close()
        launchSplash()
        assertTrue(host.next() is MainActivity)
        assertFalse(AppDataManager.instance.updateProcessing)
        val result = checkResult()
        assertEquals(false, result.status)
        assertEquals("-1", result.error?.errorCode)
    }

    @Test
    fun non200CodeIsCarriedAsErrorAndMainScreenOpens() {
        // Under the "v0/" prefix no route matches, so the stub replies HTTP 200 with body code
        // "404", which the check passes on as the error code.
        NetWorkConstants.BASE_URL = server.baseUrl + "v0/"
        launchSplash()
        assertTrue(host.next() is MainActivity)
        val result = checkResult()
        assertEquals(false, result.status)
        assertEquals("404", result.error?.errorCode)
        assertEquals(null, result.payload)
    }

    @Test
    fun webUpdateOnSplashDownloadsWhileShowingLoadingThenOpensMain() {
        server.latestWebVerNo = "2.0.2"
        server.webZip = updatedZip
        val splash = launchSplash()
        val loading = recorded(splash.viewModel.splashShowLoadingLiveData)
        val main = host.next()!!
        assertTrue(main is MainActivity)
        // Loading is shown once when the download starts and hidden once when it ends.
        assertEquals(listOf(true, false), loading)
        assertEquals(splash.getString(R.string.resource_loading_please_wait_tz), splash.findViewById<TextView>(R.id.tvLoading)!!.text.toString())
        assertEquals("<h1>updated</h1>", File(main.cacheDir, "html/dist/index.html").readText())
        assertEquals("var v = 2;", File(main.cacheDir, "html/dist/app.js").readText())
        assertTrue(host.waitUntil { stored(AppDataManager.KEY_WEB_VERSION_NO) == "2.0.2" })
    }

    @Test
    fun failedWebDownloadOnSplashShowsErrorAndStays() {
        // No webZip is set, so the stub answers the zip URL with HTTP 404.
        server.latestWebVerNo = "2.0.2"
        val splash = launchSplash()
        // No next screen appears within 3000 ms: the splash stays after the failed download.
        assertNull(host.next(3_000))
        assertEquals(splash.getString(R.string.download_resource_error_tz), ShadowToast.getTextOfLatestToast())
        assertFalse(splash.isFinishing)
    }

    @Test
    fun pageCheckOnMainScreenOffersWebUpdateAndDownloadsWithProgress() {
        launchSplash()
        val main = host.next() as MainActivity
        val bridge = shadowOf(main.findViewById<WebView>(R.id.webView)).getJavascriptInterface("Android") as JSCallWebAppInterface
        server.latestWebVerNo = "2.0.2"
        server.webZip = updatedZip
        server.webUpgradeRemark = "Web app 2.0.2"
        // Calls the bridge off the main thread, as a page would, then pauses 500 ms so any request
        // it starts is recorded.
        val pageCall = { thread { bridge.checkVersion() }.join(); host.waitUntil(500) { false } }

        AppDataManager.instance.updateProcessing = true
        pageCall()
        AppDataManager.instance.updateProcessing = false
        AppDataManager.instance.currentActivityName = "com.bridenia.tanzania.ui.WebViewActivity"
        pageCall()
        // Neither call sent a check, because of the busy flag and then the other activity's name,
        // so only the splash's check is counted.
        assertEquals(1, checks().size)

        AppDataManager.instance.currentActivityName = main.javaClass.name
        pageCall()
        assertTrue(host.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Web app 2.0.2", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        var progressShown = 0
        // Counts how often the progress dialog is shown during the download.
        main.progressDialog.setOnShowListener { progressShown++ }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(host.waitUntil { stored(AppDataManager.KEY_WEB_VERSION_NO) == "2.0.2" && !main.progressDialog.isShowing })
        assertEquals("<h1>updated</h1>", File(main.cacheDir, "html/dist/index.html").readText())
        assertEquals(1, progressShown)
        assertEquals(2, checks().size)
    }

    @Test
    fun relaunchAsksServerThatPageNamedWithItsLanguageAndToken() {
        // Its versions match the installed ones, so its check reports no update.
        val pageServer = StubApiServer(latestAppVerNo = "2.0.1", latestWebVerNo = "2.0.1")
        try {
            launchSplash()
            val main = host.next()!!
            val bridge = shadowOf(main.findViewById<WebView>(R.id.webView)).getJavascriptInterface("Android") as JSCallWebAppInterface
            thread {
                // The page moves the API to the second server and sets the language to "en".
                bridge.initAppParam("""{"apiBaseUrl":"${pageServer.baseUrl}","language":"en"}""")
                bridge.setUserInfo("""{"accessToken":"tok-1"}""")
            }.join()
            // Both values must be stored before the restart, or the relaunch has nothing to read
            // back.
            assertTrue(host.waitUntil { stored(AppDataManager.KEY_H5_SYNC_DATA) != null && stored(AppDataManager.KEY_USER_INFO) != null })

            // a new process: memory forgotten, the host's setting back on its own server
            AppHost.reset()
            NetWorkConstants.BASE_URL = server.baseUrl
            (host.app as MyApplication).initDataStorage()
            val relaunch = AppHost()
            relaunch.launch()
            assertTrue(relaunch.next() is MainActivity)
            // The default server saw no second check, so the relaunch took the stored base URL,
            // language and token.
            assertEquals(1, checks().size)
            val check = checks(pageServer).single()
            assertEquals("en", check.headers["local-language"])
            assertEquals("tok-1", check.headers["credit-token"])
        } finally {
            pageServer.close()
        }
    }

    private fun zipOf(vararg files: Pair<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        // use closes the stream, which finishes the archive; without that, the bytes read below
        // would lack the zip's central directory.
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("dist/"))
            for ((name, text) in files) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        return bytes.toByteArray()
    }
}
