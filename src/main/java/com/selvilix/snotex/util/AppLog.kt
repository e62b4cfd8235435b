package com.selvilix.snotex.util

/** Logging facade.
 *
 *  Every event is forwarded to the currently installed [sink], which defaults to
 *  `StdoutLogSink` until another sink is set.
 *
 *  `@Volatile` makes a newly installed sink visible to all threads. */
public object AppLog {
    public enum class Level { DEBUG, INFO, WARN, ERROR }

    /**
     * The sink is read on every call, so replacing it affects all later events.
     */
    @Volatile
    public var sink: LogSink = StdoutLogSink

    /** Installs [sink] for all later events; the JVM name keeps clear of the property's setter. */
    @JvmName("installSink")
    public fun setSink(sink: LogSink) {
        this.sink = sink
    }

    /**
     * Debug and info always pass a null throwable; only w and e can attach one, which defaults to
     * null when omitted.
     */
    public fun d(tag: String, message: String) {
        sink.log(Level.DEBUG, tag, message, null)
    }

    public fun i(tag: String, message: String) {
        sink.log(Level.INFO, tag, message, null)
    }

    public fun w(tag: String, message: String, throwable: Throwable? = null) {
        sink.log(Level.WARN, tag, message, throwable)
    }

    public fun e(tag: String, message: String, throwable: Throwable? = null) {
        sink.log(Level.ERROR, tag, message, throwable)
    }
}
