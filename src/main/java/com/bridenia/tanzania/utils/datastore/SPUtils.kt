/*
 * Wraps SharedPreferences in a singleton, and init must set context before any other call.
 * Overloads without a file name write to and read from the file named "lock", while the
 * three-argument forms take a file name. A null or empty key or file name makes a call return
 * false, defValue or null without touching storage. Writes use commit, which writes synchronously
 * and reports success, hence the lint suppression. Objects are Java-serialized and stored as
 * Base64 text.
 */
package com.bridenia.tanzania.utils.datastore

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.Base64

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.StreamCorruptedException

import kotlin.text.Charsets

object SPUtils {
    /**
     * Before init it is unset, and any access throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    fun init(context: Context) {
        this.context = context
    }


    @SuppressLint("ApplySharedPref")
    fun putString(key: String?, value: String?): Boolean {
        // isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(key)) {
            return false
        }
        return putString("lock",key,value)
    }

    @SuppressLint("ApplySharedPref")
    fun putString(fileName: String?, key: String?, value: String?): Boolean {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(key)) {
            return false
        }
        val preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // In SharedPreferences, putting a null string removes the key.
        editor.putString(key, value)
        return editor.commit()
    }


    fun getString(key: String?, defValue: String?): String? {
        return getString("lock",key,defValue)
    }

    fun getString(fileName: String?, key: String?, defValue: String?): String? {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(key)) {
            return defValue
        }
        val preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // here.
        return preferences.getString(key, defValue)
    }


    @SuppressLint("ApplySharedPref")
    fun putInt(key: String?, value: Int): Boolean {
        if (TextUtils.isEmpty(key)) {
            return false
        }
        return putInt("lock", key, value)
    }

    @SuppressLint("ApplySharedPref")
    fun putInt(fileName: String?, key: String?, value: Int): Boolean {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(key)) {
            return false
        }
        val preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putInt(key, value)
        return editor.commit()
    }


    /**
     * Reverses putObject and reads only from the "lock" file.
     */
    fun getObject(objKey: String?): Any? {
        if (TextUtils.isEmpty(objKey)) {
            return null
        }
        val sharedPreferences = context.getSharedPreferences("lock", Context.MODE_PRIVATE)
        if (!sharedPreferences.contains(objKey)) {
            return null
        }
        val st = sharedPreferences.getString(objKey, null)
        // The stored text is the Base64 form of Java serialization bytes written by putObject.
        val buff = Base64.decode(st, Base64.DEFAULT)
        val bais = ByteArrayInputStream(buff)
        var ois: ObjectInputStream? = null
        try {
            ois = ObjectInputStream(bais)
            // Deserializing needs the object's class on the classpath; a missing class or corrupt
            // bytes are printed and null is returned.
            val data = ois.readObject()
            bais.close()
            ois.close()
            return data
        } catch (e: StreamCorruptedException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        // This point is reached only after a failed read, so it closes the streams before
        // returning null.
        try {
            bais.close()
            ois?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }


    @SuppressLint("ApplySharedPref")
    fun putObject(objKey: String?, obj: Any?) {
        if (TextUtils.isEmpty(objKey)) {
            return
        }
        val sp = context.getSharedPreferences("lock", Context.MODE_PRIVATE)
        val bao = ByteArrayOutputStream()
        var oos: ObjectOutputStream? = null
        try {
            oos = ObjectOutputStream(bao)
            oos.writeObject(obj)
            val objStr = String(Base64.encode(bao.toByteArray(), Base64.DEFAULT), Charsets.UTF_8)
            val editor = sp.edit()
            editor.putString(objKey, objStr)
            // The commit result is not returned, so callers cannot tell whether the write
            // succeeded.
            editor.commit()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            bao.close()
            oos?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    @SuppressLint("ApplySharedPref")
    fun putFloat(key: String?, value: Float?): Boolean {
        if (TextUtils.isEmpty(key)) {
            return false
        }
        val sharedPreferences = context.getSharedPreferences("lock", Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        // Unlike the other writers, this one always uses the "lock" file, and a null value is
        // stored as 0.0f.
        edit.putFloat(key, value ?: 0.0f)
        return edit.commit()
    }

    @SuppressLint("ApplySharedPref")
    fun putLong(key: String?, value: Long?): Boolean {
        if (TextUtils.isEmpty(key)) {
            return false
        }
        return putLong("lock", key, value)
    }

    @SuppressLint("ApplySharedPref")
    fun putLong(fileName: String?, key: String?, value: Long?): Boolean {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(key)) {
            return false
        }
        val preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // A null value throws NullPointerException here, after the key checks have passed.
        editor.putLong(key, value!!)
        return editor.commit()
    }

    @SuppressLint("ApplySharedPref")
    fun putBoolean(key: String?, value: Boolean?): Boolean {
        if (TextUtils.isEmpty(key)) {
            return false
        }
        return putBoolean("lock", key, value)
    }

    @SuppressLint("ApplySharedPref")
    fun putBoolean(fileName: String?, key: String?, value: Boolean?): Boolean {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(key)) {
            return false
        }
        val preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // A null value throws NullPointerException here.
        editor.putBoolean(key, value!!)
        return editor.commit()
    }


    @SuppressLint("ApplySharedPref")
    fun putDouble(key: String?, value: Double?): Boolean {
        if (TextUtils.isEmpty(key)) {
            return false
        }
        val sharedPreferences = context.getSharedPreferences("lock", Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        // SharedPreferences has no double type, so the value is stored as its string form; for
        // example, 2.5 becomes "2.5" and null becomes "null". Reading it back takes getString plus
        // parsing.
        edit.putString(key, value.toString())
        return edit.commit()
    }
}
