/*
 * Sets up process-wide state when the app starts: it stores the singleton instance, registers a
 * foreground/background helper, starts storage setup on a background coroutine and initializes
 * device utilities. Storage setup picks SPUtils alone below API 23; otherwise it tries the
 * DataStore-backed storage and falls back to SPUtils if setup reports not ready. Because setup is
 * launched asynchronously, onCreate returns before AppDataManager's completion flag is set.
 */
package com.bridenia.tanzania.app

import android.app.Application
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.bridenia.tanzania.extension.printLog
import com.bridenia.tanzania.model.datamanager.AppDataManager
import com.bridenia.tanzania.utils.AppFrontBackHelper
import com.bridenia.tanzania.utils.DeviceUtils
import com.bridenia.tanzania.utils.datastore.DataStorageFactory
import com.bridenia.tanzania.utils.datastore.SPUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MyApplication : Application() {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the rest of this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val dataStore: DataStore<Preferences> by preferencesDataStore(name = "LoanCSDataStore")

    override fun onCreate() {
        super.onCreate()
        // Must run before initDataStorage, whose coroutine reads instance.
        instance = this
        initAppFrontBackCallback()
        initDataStorage()
        initDevice()
    }

    fun initAppFrontBackCallback() {
        AppFrontBackHelper().register(this, null)
    }

    fun initDataStorage() {
        scope.launch {
            if (Build.VERSION.SDK_INT < 23) {
                // Below API 23 only SPUtils is used for storage
                SPUtils.init(instance)
                AppDataManager.instance.isInitDataStoreCompleted = true
            } else {
                val isReady = DataStorageFactory.createDataStore().setupDataStore(instance, dataStore)
               "----------------MyApplication.initDataStorage().isReady: $isReady".printLog()
                if (!isReady) {
                    SPUtils.init(instance)
                }
                // Set on every path once setup ends, so readers should check this flag before
                // using storage.
                AppDataManager.instance.isInitDataStoreCompleted = true
            }
        }
    }

    fun initDevice() {
        DeviceUtils.init(applicationContext)
    }

    companion object {
        lateinit var instance: MyApplication
    }
}
