/*
 * Holds app-wide values behind one shared instance: a UUID, app and web version numbers, user
 * info, H5 sync data, and some in-memory flags. Each suspend getter returns its cached field and
 * loads it from the store returned by DataStorageFactory.createDataStore() only while that field
 * is null. Each setter updates the field at once and saves it in a coroutine, so a getter called
 * right after a setter sees the new value before the save ends. getData and setData reach the
 * store by any key and skip the cache.
 */
package com.bridenia.tanzania.model.datamanager

import android.content.Context
import com.bridenia.tanzania.extension.printLog
import com.bridenia.tanzania.ui.bridge.InitAppParamModel
import com.bridenia.tanzania.ui.bridge.UserInfoModel
import com.bridenia.tanzania.utils.DeviceUtils
import com.bridenia.tanzania.utils.datastore.DataStorageFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AppDataManager {

    /**
     * SupervisorJob keeps one failed save from cancelling the scope, so later setters can still
     * launch their saves.
     */
    private val coroutineScopeUser = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Null means not loaded yet, so a key with nothing stored is read from the store again on
     * every getter call.
     */
    private var appVersion: String? = null
    private var webVersion: String? = null
    private var uuid: String? = null

    private var userInfo: UserInfoModel? = null
    private var h5SyncData: InitAppParamModel? = null

    /**
     * These fields are never saved and return to their defaults whenever a new instance is
     * created.
     */
    var appIsBackground: Boolean = false
    var updateProcessing: Boolean = false

    // 当前Activity名称
    var currentActivityName: String? = null

    var isInitDataStoreCompleted = false

    // 临时记录的web版本号（仅保存在内存中，不持久化）
    var webVerNoTemp: String? = null

    companion object {

        /**
         * Keys in the store; renaming one leaves values already saved under the old key unread.
         */
        const val KEY_UUID = "KEY_UUID"
        const val KEY_APP_VERSION_NO = "KEY_APP_VERSION_NO"
        const val KEY_WEB_VERSION_NO = "KEY_WEB_VERSION_NO"
        const val KEY_USER_INFO = "KEY_USER_INFO"
        const val KEY_H5_SYNC_DATA = "KEY_H5_SYNC_DATA"

        val instance: AppDataManager
            get() = Helper.obj
    }

    // 防止多线程访问
    private object Helper {
        /**
         * Created on the first access of instance, since a Kotlin object is initialized when first
         * used.
         */
        val obj = AppDataManager()
    }

    suspend fun getAppVersion(): String? {
        if (this.appVersion == null) {
            this.appVersion =
                DataStorageFactory.createDataStore().getString(KEY_APP_VERSION_NO)
        }
        return appVersion
    }

    suspend fun getUserInfo(): UserInfoModel? {
        if (userInfo == null) {
            // as? gives null instead of throwing when the stored object is not a UserInfoModel,
            // which leaves the cache empty for the next call.
            userInfo = DataStorageFactory.createDataStore().getData(
                KEY_USER_INFO,
                UserInfoModel::class.java
            ) as? UserInfoModel
        }

        return this.userInfo
    }

    suspend fun getUUID(context: Context): String? {
        if (this.uuid == null) {
            this.uuid =
                DataStorageFactory.createDataStore().getString(KEY_UUID)

            // Nothing stored yet, so an ID from DeviceUtils is made and saved through setUUId, and
            // later reads of the store get the same ID back.
            if (this.uuid == null) {
                this.uuid = DeviceUtils.getUUID(context)
                setUUId(this.uuid)
            }
        }
        return this.uuid
    }

    suspend fun getWebVersion(): String? {
        if (this.webVersion == null) {
            this.webVersion =
                DataStorageFactory.createDataStore().getString(KEY_WEB_VERSION_NO)
        }
        return this.webVersion
    }

    suspend fun getH5SyncData(): InitAppParamModel? {

        if (this.h5SyncData == null) {
            this.h5SyncData = DataStorageFactory.createDataStore().getData(
                KEY_H5_SYNC_DATA,
                InitAppParamModel::class.java
            ) as? InitAppParamModel
        }

        return this.h5SyncData
    }

    /**
     * Reads the store every time, so for a key that a setter just wrote it may return the old
     * value until that async save finishes.
     */
    suspend fun getData(key: String): String? {
        return DataStorageFactory.createDataStore().getString(key)
    }

    fun setUUId(uuid: String?) {
        this.uuid = uuid
        // The caller returns before the write completes; memory already holds the new value.
        coroutineScopeUser.launch {
            DataStorageFactory.createDataStore().saveData(
                KEY_UUID,
                uuid
            )
        }
    }

    fun setUserInfo(userInfo: UserInfoModel?) {
        this.userInfo = userInfo
        coroutineScopeUser.launch {
            DataStorageFactory.createDataStore().saveData(
                KEY_USER_INFO,
                userInfo
            )
        }
    }

    fun setAppVersion(appVersion: String?) {
        this.appVersion = appVersion
        coroutineScopeUser.launch {
            DataStorageFactory.createDataStore().saveData(
                KEY_APP_VERSION_NO,
                appVersion
            )
        }
    }

    fun setWebVersion(webVersion: String?) {
        this.webVersion = webVersion
        coroutineScopeUser.launch {
            DataStorageFactory.createDataStore().saveData(
                KEY_WEB_VERSION_NO,
                webVersion
            )
        }
    }


    fun setH5SyncData(h5SyncData: InitAppParamModel?) {
        this.h5SyncData = h5SyncData
        coroutineScopeUser.launch {
            DataStorageFactory.createDataStore().saveData(
                KEY_H5_SYNC_DATA,
                h5SyncData
            )
        }
    }

    /**
     * No cached field is touched: after setData(KEY_APP_VERSION_NO, "2"), getAppVersion() still
     * returns its earlier cached value.
     */
    fun setData(key: String, data: String?) {
        coroutineScopeUser.launch {
            printLog("=======native setData($key, $data)")
            DataStorageFactory.createDataStore().saveData(
                key,
                data
            )
        }
    }
}
