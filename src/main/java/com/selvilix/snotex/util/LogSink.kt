package com.selvilix.snotex.util

/** Backend that receives structured log events. */
public fun interface LogSink {
    /**
     * Being a fun interface, a lambda can be assigned to AppLog.sink.
     */
    public fun log(level: AppLog.Level, tag: String, message: String, throwable: Throwable?)
}
