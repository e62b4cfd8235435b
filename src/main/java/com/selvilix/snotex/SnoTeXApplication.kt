package com.selvilix.snotex

import android.app.Application
import com.selvilix.snotex.util.AppLog

class SnoTeXApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Log calls made while AppContainer is being constructed happen before this sink is
        // installed.
        AppLog.setSink(AndroidLogSink)
        container.diagnostics.start()
    }
}
