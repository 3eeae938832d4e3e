package com.bridenia.tanzania

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.bridenia.tanzania.model.datamanager.AppDataManager
import com.melberix.libnetwork.NetWorkConstants
import com.melberix.libnetwork.repo.model.NetworkDataManger
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.AndroidKeyStoreStub
import stubs.StubApiServer

/**
 * The host's part, as Android plays it: starts the activity that the manifest's MAIN/LAUNCHER
 * intent resolves to, opens each screen that the app starts, and idles the main looper while the
 * app's background work runs.
 */
class AppHost {
    val app = RuntimeEnvironment.getApplication()
    private val screens = ArrayList<ActivityController<out Activity>>()

    fun launch(): Activity = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    @Suppress("UNCHECKED_CAST")
    fun open(intent: Intent): Activity {
        val previous = screens.lastOrNull()?.pause()
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        previous?.stop()
        if (previous?.get()?.isFinishing == true) close(previous)
        screens += controller
        return controller.get()
    }

    /** Opens the next screen the app starts, once it starts one; null when none comes in time. */
    fun next(timeoutMs: Long = 10_000): Activity? {
        var started: Intent? = null
        waitUntil(timeoutMs) { started = shadowOf(app).nextStartedActivity?.takeIf { it.component != null }; started != null }
        return started?.let { open(it) }
    }

    /** Closes the current screen, which has finished, and resumes the one below it. */
    fun back(): Activity {
        close(screens.last().pause().stop())
        return screens.last().restart().resume().get()
    }

    private fun close(controller: ActivityController<out Activity>) {
        controller.destroy()
        screens.remove(controller)
    }

    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    companion object {
        /** Forgets what the app kept in its singletons, as a new process would. */
        fun reset() {
            val data = AppDataManager.instance
            for (name in listOf("appVersion", "webVersion", "uuid", "userInfo", "h5SyncData")) {
                AppDataManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(data, null)
            }
            data.currentActivityName = null
            data.webVerNoTemp = null
            data.updateProcessing = false
            data.isInitDataStoreCompleted = false
            NetWorkConstants.BASE_URL = "https://tz.app.example/"
            NetworkDataManger.getInstance().language = "sw"
            NetworkDataManger.getInstance().token = null
        }
    }
}

/**
 * A test of the app as the host runs it: the Android Keystore stand-in is installed before the app
 * starts, and the app's base URL points at the stand-in API server.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = StubApiServer(latestAppVerNo = "2.0.1", latestWebVerNo = "2.0.1")
    val host by lazy { AppHost() }

    @Before
    fun pointAtServer() {
        NetWorkConstants.BASE_URL = server.baseUrl
    }

    @After
    fun tearDownApp() {
        server.close()
        AppHost.reset()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun installKeyStore() = AndroidKeyStoreStub.install()
    }
}
