package io.gallero.sdk.util.log

import android.util.Log

/**
 * SDK logger, writing through android.util.Log.
 */
class Logger {

    /** Logs the name of the calling method, tagged with its class. */
    fun logMethod() {
        val caller = Throwable().stackTrace.getOrNull(1) ?: return
        Log.d(caller.className.substringAfterLast('.'), "${caller.methodName}()")
    }

    fun logException(throwable: Throwable) {
        Log.e(TAG, throwable.message ?: throwable.javaClass.name, throwable)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    private companion object {
        const val TAG = "GalleroSDK"
    }
}
