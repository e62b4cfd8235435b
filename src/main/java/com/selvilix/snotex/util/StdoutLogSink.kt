package com.selvilix.snotex.util

/** Default sink: prints each event to stdout as one line. */
internal object StdoutLogSink : LogSink {
    override fun log(level: AppLog.Level, tag: String, message: String, throwable: Throwable?) {
        // Only the level's first letter is printed: WARN with tag "Net" gives "W/Net: …".
        val base = "${level.name.first()}/$tag: $message"
        val withThrowable = if (throwable != null) "$base — $throwable" else base
        println(withThrowable)
    }
}
