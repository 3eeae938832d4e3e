/*
 * Extensions for taking a value's string form in slices of 3072 characters, turning any object
 * into JSON with Gson, and a plain-function form of printLog.
 */
@file:JvmName("ExtImplKt")

package com.bridenia.tanzania.extension

import com.google.gson.Gson

fun Any.printLog() {
    var message = toString()
    if (message.length > 3072) {
        while (message.length > 3072) {
            val substring = message.substring(0, 3072)
            // replace removes every occurrence of the slice, so one pass can shorten the message
            // by more than 3072 characters.
            message = message.replace(substring, "")
        }
    }
}

fun Any.toJsonString(): String {
    return Gson().toJson(this)
}

@JvmName("printLogMessage")
fun printLog(message: Any?) {
    // A null message becomes the string "null" here.
    message.toString().printLog()
}
