package com.selvilix.snotex

import android.app.Application
import com.selvilix.snotex.data.DiagnosticsLogSink
import com.selvilix.snotex.util.AppLog

class SnoTeXApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Log calls made while AppContainer is being constructed happen before this sink is
        // installed. The recorder keeps a line only when diagnostics are available and on.
        AppLog.setSink(DiagnosticsLogSink(AndroidLogSink, container.diagnostics.recorder))
        container.diagnostics.start()
    }
}
