/*
 * Checks that a first launch reaches MainActivity, and that its WebView loads the unpacked bundle
 * from cacheDir/html/dist/index.html.
 */
package com.bridenia.tanzania

import android.webkit.WebView
import com.airpesa.cash.tz.R
import com.bridenia.tanzania.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {

    @Test
    fun newInstallReachesMainScreenWithBundledPage() {
        host.launch()
        val main = host.next()
        assertTrue(main is MainActivity)
        val webView = main!!.findViewById<WebView>(R.id.webView)
        assertEquals("file://${main.cacheDir.path}/html/dist/index.html", shadowOf(webView).lastLoadedUrl)
    }
}
