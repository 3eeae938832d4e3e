/*
 * Prints a Throwable's stack trace only when showStackTrace is true.
 */
@file:JvmName("LogToolKt")

package com.melberix.libnetwork.utils

fun Throwable.printLogTrace(showStackTrace: Boolean = true) {
    if (showStackTrace) {
        this.printStackTrace()
    }
}
