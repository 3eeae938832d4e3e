/*
 * Runs the app from its launcher screen through each screen it starts. For each screen it prints
 * the class name, and for the splash screen every loading-text change. On MainActivity it prints
 * the WebView URL and the first h1 heading of a local page, then stops. The system properties
 * stub.appVerNo, stub.webVerNo and stub.webZip can override the server's versions and web zip
 * before launch.
 */
package com.bridenia.tanzania

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.airpesa.cash.tz.R
import com.bridenia.tanzania.ui.MainActivity
import com.bridenia.tanzania.ui.SplashActivity
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The start (mvn -Pstart test, see README): runs the app as Android does, against the stand-in API
 * server and with the Android Keystore stand-in, and prints each screen as it opens. Kept out of the
 * normal test run.
 */
class AppStart : AppTest() {

    @Test
    fun start() {
        // Without the property, the server keeps the version set in AppTest.
        server.latestAppVerNo = System.getProperty("stub.appVerNo", server.latestAppVerNo)
        server.latestWebVerNo = System.getProperty("stub.webVerNo", server.latestWebVerNo)
        // The whole file is read into memory. Without the property the zip stays null.
        server.webZip = System.getProperty("stub.webZip")?.let { File(it).readBytes() }
        println("API server stand-in at ${server.baseUrl}: latest app ${server.latestAppVerNo}, web ${server.latestWebVerNo}")
        var screen = host.launch()
        while (true) {
            println("screen: ${screen.javaClass.simpleName}")
            if (screen is MainActivity) {
                val url = shadowOf(screen.findViewById<WebView>(R.id.webView)).lastLoadedUrl
                println("  WebView loads: $url")
                val page = url?.takeIf { it.startsWith("file://") }?.let { File(it.removePrefix("file://")).readText() }
                page?.let { Regex("<h1>(.*?)</h1>").find(it) }?.let { println("  page heading: ${it.groupValues[1]}") }
                break
            }
            val splash = screen as? SplashActivity
            // The observer is never removed, so it reports every loading change for the rest of
            // the run.
            splash?.viewModel?.splashShowLoadingLiveData?.observeForever {
                val loading = splash.findViewById<TextView>(R.id.tvLoading)!!
                if (loading.visibility == View.VISIBLE) println("  shows: ${loading.text}") else println("  loading text hidden")
            }
            // This waits up to 20 s. peek leaves the started intent queued for next to take.
            host.waitUntil(20_000) { shadowOf(host.app).peekNextStartedActivity() != null }
            // With 0 ms, next takes the intent that is already queued. A null result ends the
            // loop.
            screen = host.next(0) ?: break.also { println("  no further screen") }
        }
    }
}
