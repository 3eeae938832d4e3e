/*
 * Saves and loads key-value settings. Values are encrypted through SDMAeadHelper into a
 * Preferences DataStore when the device runs API 23 or later and setup has succeeded; otherwise
 * they go to SPUtils. setupDataStore must be called first, because it attaches the DataStore and
 * sets the ready flag that every read and write checks before choosing a backend. On a write, the
 * code packs a type id and the value's bytes into one buffer before encryption. On a read, the
 * helper is asked for the decrypted value of the key. Types other than the primitives and String
 * are saved as Gson JSON under the string type id and parsed back with the caller's class.
 */
package com.bridenia.tanzania.utils.datastore

import android.content.Context
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.bridenia.tanzania.extension.printLog
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class SDMDataStorageImpl {
    private var aeadHelper = SDMAeadHelper()
    /**
     * Stays null until setupDataStore runs. While it is null the flow getters return null, and the
     * safe-call edits write nothing.
     */
    private var dataStore: DataStore<Preferences>? = null
    /**
     * True only when the helper's init returned true without throwing. While false, getData,
     * getString and saveData use SPUtils.
     */
    private var isReady: Boolean = false

    /**
     * Keeps the DataStore even when init fails, so the flow getters can still read it. The
     * suspending getters and saveData ignore it until the returned flag is true.
     */
    suspend fun setupDataStore(context: Context, dataStore: DataStore<Preferences>): Boolean {
        this.dataStore = dataStore
        isReady = try {
            aeadHelper.init(context)
        } catch (ex: Exception) {
            printLog(ex)
            false
        }
        return isReady
    }

    fun getDataFlow(key: String, cls: Class<*>): Flow<Any?>? {
        return dataStore?.data
            ?.catch {
                if (it is IOException) {
                    printLog(it)
                    emit(emptyPreferences())
                } else {
                    throw it
                }
            }
            ?.map { preferences ->
                val data = aeadHelper.getDecryptedObject(key, preferences)
                // A decrypted String is JSON for cls; any other value comes back as it was saved.
                if (data is String) Gson().fromJson(data, cls) else data
            }
    }

    /**
     * first() takes the current snapshot and ends collection. flowOn moves the DataStore read and
     * decryption onto the IO dispatcher.
     */
    suspend fun getData(key: String, cls: Class<*>): Any? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isReady) {
            getDataFlow(key, cls)?.flowOn(Dispatchers.IO)?.first()
        } else {
            SPUtils.getObject(key)
        }
    }

    /**
     * The as? cast makes any decrypted value that is not a String, such as a saved Int, come back
     * as null.
     */
    fun getStringFlow(key: String): Flow<String?>? {
        return dataStore?.data
            ?.catch {
                if (it is IOException) {
                    printLog(it)
                    emit(emptyPreferences())
                } else {
                    throw it
                }
            }
            ?.map { preferences ->
                aeadHelper.getDecryptedObject(key, preferences) as? String
            }
    }

    suspend fun getString(key: String): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isReady) {
            getStringFlow(key)?.flowOn(Dispatchers.IO)?.first()
        } else {
            SPUtils.getString(key, null)
        }
    }

    /**
     * Runs on the IO dispatcher and returns true whenever no exception is thrown, whichever
     * backend was used.
     */
    suspend fun saveData(key: String, value: Any?): Boolean = withContext(Dispatchers.IO) {
        // Computed once so that every type branch makes the same choice of backend.
        val useSPUtils = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isReady)
        when (value) {
            is Int -> {
                if (useSPUtils)
                    SPUtils.putInt(key, value)
                else
                    dataStore?.edit { pref ->
                        val buffer = ByteBuffer.allocate(Int.SIZE_BYTES + Int.SIZE_BYTES)
                        // Layout example: saving 7 gives a 4-byte type id followed by the 4 bytes
                        // of 7, 8 bytes in all, in ByteBuffer's default big-endian order.
                        buffer.putInt(EncryptedType.INT.id)
                        buffer.putInt(value)
                        aeadHelper.putEncryptedObject(key, buffer.array(), pref)
                    }
            }
            is Long -> {
                if (useSPUtils)
                    SPUtils.putLong(key, value)
                else
                    dataStore?.edit { pref ->
                        val buffer = ByteBuffer.allocate(Int.SIZE_BYTES + Long.SIZE_BYTES)
                        buffer.putInt(EncryptedType.LONG.id)
                        buffer.putLong(value)
                        aeadHelper.putEncryptedObject(key, buffer.array(), pref)
                    }
            }
            is Float -> {
                if (useSPUtils)
                    SPUtils.putFloat(key, value)
                else
                    dataStore?.edit { pref ->
                        val buffer = ByteBuffer.allocate(Int.SIZE_BYTES + Float.SIZE_BYTES)
                        buffer.putInt(EncryptedType.FLOAT.id)
                        buffer.putFloat(value)
                        aeadHelper.putEncryptedObject(key, buffer.array(), pref)
                    }
            }
            is Double -> {
                if (useSPUtils)
                    SPUtils.putDouble(key, value)
                else
                    dataStore?.edit { pref ->
                        val buffer = ByteBuffer.allocate(Int.SIZE_BYTES + Double.SIZE_BYTES)
                        buffer.putInt(EncryptedType.DOUBLE.id)
                        buffer.putDouble(value)
                        aeadHelper.putEncryptedObject(key, buffer.array(), pref)
                    }
            }
            is String -> {
                if (useSPUtils)
                    SPUtils.putString(key, value)
                else
                    dataStore?.edit { pref ->
                        val stringBytes = value.toByteArray(StandardCharsets.UTF_8)
                        val stringLength = stringBytes.size
                        // The length field counts UTF-8 bytes, not characters. For "hé" that is 3
                        // bytes, so the buffer is 4 + 4 + 3 = 11 bytes: type id, the length 3,
                        // then the bytes.
                        val buffer = ByteBuffer.allocate(Int.SIZE_BYTES + Int.SIZE_BYTES + stringLength)
                        buffer.putInt(EncryptedType.STRING.id)
                        buffer.putInt(stringLength)
                        buffer.put(stringBytes)
                        aeadHelper.putEncryptedObject(key, buffer.array(), pref)
                    }
            }
            is Boolean -> {
                if (useSPUtils)
                    SPUtils.putBoolean(key, value)
                else
                    dataStore?.edit { pref ->
                        val buffer = ByteBuffer.allocate(Int.SIZE_BYTES + Byte.SIZE_BYTES)
                        buffer.putInt(EncryptedType.BOOLEAN.id)
                        // The Boolean is one byte holding 1 or 0, which makes a 5-byte buffer.
                        buffer.put(if (value) 1 else 0)
                        aeadHelper.putEncryptedObject(key, buffer.array(), pref)
                    }
            }
            else -> {
                if (useSPUtils)
                    SPUtils.putObject(key, value)
                else
                    dataStore?.edit { pref ->
                        val stringData = Gson().toJson(value)
                        val stringBytes = stringData.toByteArray(StandardCharsets.UTF_8)
                        val stringLength = stringBytes.size
                        val buffer = ByteBuffer.allocate(Int.SIZE_BYTES + Int.SIZE_BYTES + stringLength)
                        // Reuses the STRING type id, so getString on this key returns the raw JSON
                        // text, while getData parses that text into the class it is given.
                        buffer.putInt(EncryptedType.STRING.id)
                        buffer.putInt(stringLength)
                        buffer.put(stringBytes)
                        aeadHelper.putEncryptedObject(key, buffer.array(), pref)
                    }
            }
        }
        true
    }

    companion object {
        /**
         * A single shared instance, created on first access under a lock. setupDataStore still has
         * to be called on it before the encrypted path is used.
         */
        val instance: SDMDataStorageImpl by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            SDMDataStorageImpl()
        }
    }
}
