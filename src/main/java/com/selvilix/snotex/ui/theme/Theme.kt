package com.selvilix.snotex.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.selvilix.snotex.domain.WarningPalette

private val SnowBlue = Color(0xFF1F4E79)

/**
 * Only primary is set; all other roles keep Material defaults.
 */
private val LightColors =
    lightColorScheme(
        primary = SnowBlue,
    )

private val DarkColors =
    darkColorScheme(
        primary = Color(0xFF9CC8F5),
    )

/**
 * Whether the active Compose theme is dark, as resolved by [SnoTeXTheme].
 */
private val LocalAppDarkTheme = staticCompositionLocalOf { false }

/**
 * SnoTeX Material 3 theme. On Android 12+ the color scheme comes from the device
 * wallpaper (Material You); below that, the snow-blue fallback palette is used.
 * [darkTheme] defaults to the system setting.
 */
@Composable
fun SnoTeXTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = when {
        // Dynamic color APIs exist only from Android 12 (API 31); older devices take the fixed
        // palettes.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // Reading LocalContext only in this branch is stable because SDK_INT never changes at
            // runtime.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        else -> if (darkTheme) DarkColors else LightColors
    }
    // Lets warningColor follow an explicit darkTheme override, not just the system setting;
    // outside this provider it reads false.
    CompositionLocalProvider(LocalAppDarkTheme provides darkTheme) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}

/**
 * The warning color, theme-aware. Follows the effective Compose theme, i.e.
 * [LocalAppDarkTheme] as resolved by [SnoTeXTheme].
 */
@Composable
internal fun warningColor(): Color = Color(WarningPalette.argb(LocalAppDarkTheme.current))
