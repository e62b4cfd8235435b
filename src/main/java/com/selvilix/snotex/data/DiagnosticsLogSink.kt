package com.selvilix.snotex.data

import com.selvilix.snotex.util.AppLog
import com.selvilix.snotex.util.LogSink

/**
 * A log sink that also records the event. It forwards to [delegate] first, so local logging
 * is undisturbed, and recording is best-effort: a failure here never breaks the caller or
 * suppresses the normal log line.
 */
internal class DiagnosticsLogSink(
    private val delegate: LogSink,
    private val recorder: DiagnosticsRecorder
) : LogSink {
    /**
     * Only Exception is caught, so an Error thrown by the recorder still propagates, but only
     * after the delegate has logged.
     */
    override fun log(level: AppLog.Level, tag: String, message: String, throwable: Throwable?) {
        delegate.log(level, tag, message, throwable)
        try {
            recorder.record(level, tag, message, throwable)
        } catch (_: Exception) {
            // Recording must never affect logging.
        }
    }
}
