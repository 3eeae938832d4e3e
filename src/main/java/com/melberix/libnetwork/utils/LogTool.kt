/*
 * Routes the d, e, i, v and w calls through one global LOG_LEVEL switch, which OkHttpServiceUtils
 * also reads when configuring clients. A call reaches logMessage only while the switch is on, and
 * the Throwable overloads also need a non-null throwable, which is not passed on. logMessage then
 * trims long messages in 3072-character slices.
 */
package com.melberix.libnetwork.utils

/**
 * description : 日志类
 */
object LogTool {

    /**
     *  setLogLevel 设置是否打印日志,默认为true
     */
    var LOG_LEVEL = true
    /**
     * Changes the flag for every caller at once, since each call reads it fresh.
     */
    fun setLogLevel(flag: Boolean){
        LOG_LEVEL = flag
    }
    /**
     * 解决日志打印长度限制
     */
    private fun logMessage(tag: String?, message: String?) {
        if (LOG_LEVEL) {
            if (tag != null && message != null) {
                // A 7000-character message takes two passes, 7000 to 3928 to 856, provided the
                // slice text does not recur later, because replace removes every occurrence.
                if (message.length > 3 * 1024) {
                    // 先截取前3072个字,然后原日志减去已经截取的字
                    var messageLog: String = message
                    val maxLogLength = 3072
                    while (messageLog.length > maxLogLength) {
                        val logContent = messageLog.substring(0, maxLogLength)
                        messageLog = messageLog.replace(logContent, "")
                    }
                }
            }
        }
    }

    fun d(tag: String?, msg: String?) {
        if (LOG_LEVEL) {
            logMessage(tag, msg)
        }
    }

    fun d(tag: String?, msg: String?, tr: Throwable?) {
        // With a null tr the message is dropped, unlike the two-argument overload.
        if (LOG_LEVEL && tr != null) {
            logMessage(tag, msg)
        }
    }

    fun e(tag: String?, msg: String?) {
        if (LOG_LEVEL) {
            logMessage(tag, msg)
        }
    }

    fun e(tag: String?, msg: String?, tr: Throwable?) {
        if (LOG_LEVEL && tr != null) {
            logMessage(tag, msg)
        }
    }

    fun i(tag: String?, msg: String?) {
        if (LOG_LEVEL) {
            logMessage(tag, msg)
        }
    }

    fun i(tag: String?, msg: String?, tr: Throwable?) {
        if (LOG_LEVEL && tr != null) {
            logMessage(tag, msg)
        }
    }

    fun v(tag: String?, msg: String?) {
        if (LOG_LEVEL) {
            logMessage(tag, msg)
        }
    }

    fun v(tag: String?, msg: String?, tr: Throwable?) {
        if (LOG_LEVEL && tr != null) {
            logMessage(tag, msg)
        }
    }

    fun w(tag: String?, msg: String?) {
        if (LOG_LEVEL) {
            logMessage(tag, msg)
        }
    }

    fun w(tag: String?, msg: String?, tr: Throwable?) {
        if (LOG_LEVEL && tr != null) {
            logMessage(tag, msg)
        }
    }
}
