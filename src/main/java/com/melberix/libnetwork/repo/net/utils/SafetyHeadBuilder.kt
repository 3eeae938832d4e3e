package com.melberix.libnetwork.repo.net.utils

import okhttp3.Headers

/**
 * 构造头部信息，允许非 ASCII 字符
 */
class SafetyHeadBuilder {

    private val builder: Headers.Builder = Headers.Builder()

    fun build(): Headers {
        return builder.build()
    }

    fun header(name: String?, value: String?): SafetyHeadBuilder {
        if (name != null && value != null) {
            try {
                builder.addUnsafeNonAscii(name, value)
            } catch (e: Exception) {
                /**
                 * Contains characters that are invalid for HTTP headers.
                 * Ensure that
                 * * HTTP token names only uses US ASCII: alphanumeric and: ! # $ % & ' * + - . ^ _ ` | ~
                 * * HTTP quoted string values only use tabs, printable ASCII, and obs-text.
                 */
                e.printStackTrace()
            }
        }
        return this
    }

    fun headers(headers: Headers): SafetyHeadBuilder {
        for (index in 0..headers.size - 1) {
            try {
                builder.addUnsafeNonAscii(headers.name(index), headers.value(index))
            } catch (e: Exception) {
                /**
                 * Contains characters that are invalid for HTTP headers.
                 * Ensure that
                 * * HTTP token names only uses US ASCII: alphanumeric and: ! # $ % & ' * + - . ^ _ ` | ~
                 * * HTTP quoted string values only use tabs, printable ASCII, and obs-text.
                 */
                e.printStackTrace()
            }
        }
        return this
    }
}
