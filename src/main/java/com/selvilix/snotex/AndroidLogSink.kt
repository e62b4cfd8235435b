/*
 * Sends app log entries to android.util.Log, picking the Log method from the entry's level and
 * prefixing the tag so the app's entries share one prefix.
 */
package com.selvilix.snotex

import android.util.Log
import com.selvilix.snotex.util.AppLog
import com.selvilix.snotex.util.LogSink

/** Forwards app log entries to `android.util.Log` under a "SnoTeX/" tag prefix. */
internal object AndroidLogSink : LogSink {
    override fun log(level: AppLog.Level, tag: String, message: String, throwable: Throwable?) {
        val androidTag = "SnoTeX/$tag"
        // Each branch passes the throwable through unchanged, including null.
        when (level) {
            AppLog.Level.DEBUG -> Log.d(androidTag, message, throwable)
            AppLog.Level.INFO -> Log.i(androidTag, message, throwable)
            AppLog.Level.WARN -> Log.w(androidTag, message, throwable)
            AppLog.Level.ERROR -> Log.e(androidTag, message, throwable)
        }
    }
}
