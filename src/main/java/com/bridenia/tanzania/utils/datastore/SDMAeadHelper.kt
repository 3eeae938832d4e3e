/*
 * Keeps DataStore preference entries encrypted with Tink. Keys are encrypted deterministically
 * with AES256-SIV, so the same plain key always gives the same stored key name. Values are
 * encrypted with AES256-GCM, with that encrypted key as associated data. init must run first: it
 * loads or creates both keysets in the shared preferences file FILE_NAME, wrapped by an Android
 * Keystore master key, and fills the two lateinit primitives that every other method uses.
 * putEncryptedObject stores bytes that the caller has already laid out as a type id plus payload,
 * and getDecryptedObject re-derives the stored key name, decrypts the value and parses that layout
 * back into a Kotlin value.
 */
package com.bridenia.tanzania.utils.datastore

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Pair

import androidx.collection.ArraySet
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.security.crypto.MasterKey

import com.google.crypto.tink.Aead
import com.google.crypto.tink.DeterministicAead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.daead.DeterministicAeadConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import com.google.crypto.tink.subtle.Base64

import java.io.IOException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException

import kotlin.text.Charsets

class SDMAeadHelper {
    /**
     * This alias and VALUE_KEYSET_ALIAS are the entry names under which AndroidKeysetManager keeps
     * the wrapped keysets in FILE_NAME, and isReservedKey refuses both as user keys.
     */
    @JvmField
    val KEY_KEYSET_ALIAS = "__androidx_security_crypto_encrypted_prefs_key_keyset__"
    @JvmField
    val VALUE_KEYSET_ALIAS = "__androidx_security_crypto_encrypted_prefs_value_keyset__"
    @JvmField
    val KEYSTORE_PATH_URI = "android-keystore://"
    /**
     * Used both as the keyset preferences file and as associated data when encrypting keys, so
     * changing it leaves existing stored key names unmatchable.
     */
    @JvmField
    val FILE_NAME = "Tanzania_V2LoanPref"
    /**
     * Replaces a null key before encryption and marks a null string or set inside decrypted
     * values, so a null key and the literal text of this constant map to the same entry.
     */
    @JvmField
    val NULL_VALUE = "__NULL__"
    /**
     * Assigned only in init; any use before init throws UninitializedPropertyAccessException.
     */
    lateinit var mKeyDeterministicAead: DeterministicAead
    lateinit var mValueAead: Aead

    /**
     * init uses this spec to build the master key: a 256-bit AES key in GCM mode with no padding.
     * A null alias throws NullPointerException at the !!.
     */
    fun createAES256GCMKeyGenParameterSpec(keyAlias: String?): KeyGenParameterSpec {
        return KeyGenParameterSpec.Builder(
            keyAlias!!,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
    }

    /**
     * Determinism is what makes lookup work: the same key with FILE_NAME as associated data yields
     * identical ciphertext, and its Base64 text becomes the preference key name. Crypto failures
     * are rethrown as unchecked SecurityException.
     */
    fun encryptKey(key: String?): String {
        var key = key
        if (key == null) {
            key = NULL_VALUE
        }
        try {
            val encryptedKeyBytes =
                mKeyDeterministicAead.encryptDeterministically(key.toByteArray(), FILE_NAME.toByteArray())
            return Base64.encode(encryptedKeyBytes)
        } catch (ex: GeneralSecurityException) {
            throw SecurityException("Could not encrypt key. " + ex.message, ex)
        }
    }

    // Return a pair of Key SharedPreference and encrypted Value.
    @Throws(GeneralSecurityException::class)
    fun encryptKeyValuePair(key: String?, valueBytes: ByteArray?): Pair<String, String?> {
        val encryptedKey = encryptKey(key)
        // Binding the value to the encrypted key as associated data means a ciphertext copied
        // under another key name fails to decrypt.
        val encryptedValueBytes = mValueAead.encrypt(valueBytes, encryptedKey.toByteArray())
        val encryptedValue = Base64.encode(encryptedValueBytes)
        return Pair(encryptedKey, encryptedValue)
    }

    /**
     * 将存储的数据转为对象返回
     * @param key
     * @param preference
     * @return
     */
    fun getDecryptedObject(key: String?, preference: Preferences): Any? {
        if (isReservedKey(key)) {
            throw SecurityException("$key is a reserved key for the encryption keyset.")
        }
        var decryptedKey = key
        if (decryptedKey == null) {
            decryptedKey = NULL_VALUE
        }
        try {
            // Re-encrypting the plain key reproduces the stored name, because the key cipher is
            // deterministic.
            val encryptedKey = encryptKey(decryptedKey)
            val encryptedValue = preference[stringPreferencesKey(encryptedKey)]
            if (encryptedValue != null) {
                val encryptedBytes = Base64.decode(encryptedValue, Base64.DEFAULT)
                val decryptedBytes = mValueAead.decrypt(encryptedBytes, encryptedKey.toByteArray())
                val decryptedBuffer = ByteBuffer.wrap(decryptedBytes)

                // Get value type.
                decryptedBuffer.position(0)
                val valueTypeId = decryptedBuffer.int
                val type = EncryptedType.fromId(valueTypeId)

                // Get value by decryptedBuffer.
                return when (type) {
                    EncryptedType.STRING -> {
                        // A STRING payload is a 4-byte length followed by UTF-8 bytes, and the
                        // text is decoded from the slice that starts right after the length field.
                        val length = decryptedBuffer.int
                        val stringByteBuffer = decryptedBuffer.slice()
                        decryptedBuffer.limit(length)
                        val stringVal = Charsets.UTF_8.decode(stringByteBuffer).toString()
                        if (NULL_VALUE == stringVal) null else stringVal
                    }

                    EncryptedType.INT -> decryptedBuffer.int
                    EncryptedType.LONG -> decryptedBuffer.long
                    EncryptedType.FLOAT -> decryptedBuffer.float
                    EncryptedType.DOUBLE -> decryptedBuffer.double
                    // A boolean is a single byte, and any non-zero value reads as true.
                    EncryptedType.BOOLEAN -> decryptedBuffer.get().toInt() != 0
                    // A STRING_SET payload repeats a 4-byte length plus UTF-8 bytes until the
                    // buffer is exhausted. For example, {"a","bc"} is 00000001 61 00000002 62 63,
                    // and an empty payload gives an empty set.
                    EncryptedType.STRING_SET -> {
                        val set = ArraySet<String>()
                        while (decryptedBuffer.hasRemaining()) {
                            val strSize = decryptedBuffer.int
                            val stringByteSet = decryptedBuffer.slice()
                            stringByteSet.limit(strSize)
                            // slice() does not move the parent buffer, so the position is advanced
                            // past each entry by hand.
                            decryptedBuffer.position(decryptedBuffer.position() + strSize)
                            set.add(Charsets.UTF_8.decode(stringByteSet).toString())
                        }

                        // A set whose only element is NULL_VALUE encodes a null set.
                        if (set.size == 1 && NULL_VALUE == set.valueAt(0)) {
                            // The string set is our special empty set.
                            null
                        } else {
                            set
                        }
                    }

                    // Unknown type id
                    else -> Unit
                }
            } else {
                // A missing entry returns null, the same result as a stored null string or set.
                return null
            }
        } catch (ex: GeneralSecurityException) {
            throw SecurityException("Could not decrypt value. " + ex.message, ex)
        }
    }

    @Throws(IOException::class, GeneralSecurityException::class)
    fun init(context: Context): Boolean {
        // Builds or fetches the Keystore master key under the default alias, and its string form
        // is appended to KEYSTORE_PATH_URI to name the key that wraps both keysets.
        val masterKeyAlias = MasterKey.Builder(context).setKeyGenParameterSpec(
            createAES256GCMKeyGenParameterSpec(
                MasterKey.DEFAULT_MASTER_KEY_ALIAS
            )
        ).build().toString()

        //初始化
        DeterministicAeadConfig.register()
        // Both configs must be registered before KeyTemplates.get and getPrimitive, which look
        // templates and primitives up in Tink's registry.
        AeadConfig.register()
        val appContext: Context = context.applicationContext
        //拿到确定性加密
        val daeadKeysetHandle = AndroidKeysetManager.Builder()
            .withKeyTemplate(
                KeyTemplates.get(
                    "AES256_SIV"
                )
            )
            .withSharedPref(appContext, KEY_KEYSET_ALIAS, FILE_NAME)
            .withMasterKeyUri(KEYSTORE_PATH_URI + masterKeyAlias)
            .build().keysetHandle

        // The value keyset is a separate keyset stored under its own alias in the same file, so
        // key and value encryption never share key material.
        val aeadKeysetHandle = AndroidKeysetManager.Builder()
            .withKeyTemplate(
                KeyTemplates.get(
                    "AES256_GCM"
                )
            )
            .withSharedPref(appContext, VALUE_KEYSET_ALIAS, FILE_NAME)
            .withMasterKeyUri(KEYSTORE_PATH_URI + masterKeyAlias)
            .build().keysetHandle
        mKeyDeterministicAead = daeadKeysetHandle.getPrimitive(
            DeterministicAead::class.java
        )
        mValueAead = aeadKeysetHandle.getPrimitive(
            Aead::class.java
        )
        // Always returns true, because failures surface as IOException or GeneralSecurityException
        // instead.
        return true
    }

    fun isReservedKey(key: String?): Boolean {
        return KEY_KEYSET_ALIAS == key || VALUE_KEYSET_ALIAS == key
    }

    /**
     * 存储对象
     * @param keyStr
     * @param value
     * @param preference
     */
    fun putEncryptedObject(keyStr: String, value: ByteArray, preference: MutablePreferences) {
        // Keeps callers from overwriting either keyset entry.
        if (isReservedKey(keyStr)) {
            throw SecurityException("$keyStr is a reserved key for the encryption keyset.")
        }
        try {
            val encryptedKeyValuePair = encryptKeyValuePair(keyStr, value)
            // This changes only the MutablePreferences passed in, and writing it to disk is left
            // to the caller's DataStore update.
            preference[stringPreferencesKey(encryptedKeyValuePair.first)] =
                encryptedKeyValuePair.second ?: ""
        } catch (ex: GeneralSecurityException) {
            throw SecurityException("Could not encrypt data: " + ex.message, ex)
        }
    }
}
