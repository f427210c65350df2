/*
 * Each method passes its tag, message and any throwable unchanged to the android.util.Log call of
 * the same level, with no filtering or formatting.
 */
package com.dorlania.plantappandroidframework.utils

import android.util.Log

/**
 * SDK logging, written to android.util.Log
 */
object AppLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}
