/*
 * Checks where AppDataManager and the data store keep values. With AndroidKeyStoreStub installed
 * by AppTest, saved values read back correctly, neither keys nor values appear as text in the
 * preferences file, and the lock SharedPreferences stay empty. The reserved keyset alias is
 * refused as a key for both reads and writes. StorageFallbackTest uninstalls the stub, so strings
 * go to the lock SharedPreferences in plain form.
 */
package com.bridenia.tanzania

import android.content.Context
import com.bridenia.tanzania.model.datamanager.AppDataManager
import com.bridenia.tanzania.ui.bridge.UserInfoModel
import com.bridenia.tanzania.utils.datastore.DataStorageFactory
import com.bridenia.tanzania.utils.datastore.SDMAeadHelper
import com.bridenia.tanzania.utils.datastore.SPUtils
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import stubs.AndroidKeyStoreStub

class StorageTest : AppTest() {
    /**
     * The custom getter calls createDataStore on every access.
     */
    private val store get() = DataStorageFactory.createDataStore()

    @Test
    fun encryptedPathKeepsValuesOutOfPlainText() {
        // The data store is set up asynchronously at start, so the test waits for the flag before
        // writing.
        assertTrue(host.waitUntil { AppDataManager.instance.isInitDataStoreCompleted })
        val data = AppDataManager.instance
        data.setData("page_key", "page value")
        data.setUUId("0f1e2d3c-uuid")
        data.setUserInfo(UserInfoModel("token-123"))
        // The AppDataManager writes land asynchronously, so this polls until all three keys can be
        // read back.
        assertTrue(host.waitUntil {
            runBlocking { listOf("page_key", AppDataManager.KEY_UUID, AppDataManager.KEY_USER_INFO).all { store.getString(it) != null } }
        })
        runBlocking {
            assertEquals("page value", data.getData("page_key"))
            assertEquals("0f1e2d3c-uuid", store.getString(AppDataManager.KEY_UUID))
            assertEquals("token-123", (store.getData(AppDataManager.KEY_USER_INFO, UserInfoModel::class.java) as UserInfoModel).accessToken)
            store.saveData("count", 7)
            store.saveData("flag", true)
            assertEquals(7, store.getData("count", Int::class.java))
            assertEquals(true, store.getData("flag", Boolean::class.java))
        }
        // ISO_8859_1 maps each byte to exactly one character, so a plain string search finds any
        // ASCII text stored unencrypted.
        val file = String(File(host.app.filesDir, "datastore/LoanCSDataStore.preferences_pb").readBytes(), Charsets.ISO_8859_1)
        for (plain in listOf("page_key", "page value", "0f1e2d3c-uuid", "token-123", AppDataManager.KEY_UUID)) {
            assertFalse(plain, file.contains(plain))
        }
        // While the encrypted path works, nothing is written to the lock preferences.
        assertTrue(host.app.getSharedPreferences("lock", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun reservedKeysetAliasIsRefusedAsKey() {
        assertTrue(host.waitUntil { AppDataManager.instance.isInitDataStoreCompleted })
        val reserved = SDMAeadHelper().KEY_KEYSET_ALIAS
        // Both writing and reading the reserved alias throw SecurityException.
        assertThrows(SecurityException::class.java) { runBlocking { store.saveData(reserved, "x") } }
        assertThrows(SecurityException::class.java) { runBlocking { store.getString(reserved) } }
    }
}

class StorageFallbackTest : AppTest() {

    @Test
    fun withoutKeyStoreStringsGoToSharedPreferences() {
        assertTrue(host.waitUntil { AppDataManager.instance.isInitDataStoreCompleted })
        AppDataManager.instance.setData("page_key", "page value")
        val prefs = host.app.getSharedPreferences("lock", Context.MODE_PRIVATE)
        // The write is asynchronous, so this polls the preferences until the value appears.
        assertTrue(host.waitUntil { prefs.getString("page_key", null) == "page value" })
        assertEquals("page value", runBlocking { AppDataManager.instance.getData("page_key") })
        // Both SPUtils writes must report true.
        assertTrue(SPUtils.putString("name", "value") && SPUtils.putBoolean("flag", true))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun removeKeyStore() = AndroidKeyStoreStub.uninstall()
    }
}
