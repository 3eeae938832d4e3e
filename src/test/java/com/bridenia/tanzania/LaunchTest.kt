package com.bridenia.tanzania

import android.webkit.WebView
import com.airpesa.cash.tz.R
import com.bridenia.tanzania.ui.MainActivity
import com.melberix.libnetwork.NetWorkConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubApiServer

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val server = StubApiServer(latestAppVerNo = "2.0.1", latestWebVerNo = "2.0.1")

    @After
    fun tearDown() {
        server.close()
        AppHost.reset()
    }

    @Test
    fun newInstallReachesMainScreenWithBundledPage() {
        NetWorkConstants.BASE_URL = server.baseUrl
        val host = AppHost()
        host.launch()
        val main = host.next()
        assertTrue(main is MainActivity)
        val webView = main!!.findViewById<WebView>(R.id.webView)
        assertEquals("file://${main.cacheDir.path}/html/dist/index.html", shadowOf(webView).lastLoadedUrl)
    }
}
