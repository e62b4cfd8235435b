package com.selvilix.snotex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvilix.snotex.domain.Appearance
import com.selvilix.snotex.ui.SnoTeXApp
import com.selvilix.snotex.ui.theme.SnoTeXTheme

/** The app's one activity: the whole app is [SnoTeXApp], in the theme the user chose. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as SnoTeXApplication).container
        // Network changes are followed while the app is visible.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = container.connectivity.start()
            override fun onStop(owner: LifecycleOwner) = container.connectivity.stop()
        })
        setContent {
            val appearance by container.appearance.state.collectAsStateWithLifecycle()
            LaunchedEffect(container) { container.appearance.load() }
            SnoTeXTheme(darkTheme = (appearance ?: Appearance.SYSTEM).isDark(isSystemInDarkTheme())) {
                SnoTeXApp(container)
            }
        }
    }
}
