package com.selvilix.snotex.ui

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.Surface
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.selvilix.snotex.domain.GravityVector
import com.selvilix.snotex.domain.LowPassGravity
import com.selvilix.snotex.domain.MotionSource
import com.selvilix.snotex.domain.ScreenRotation
import com.selvilix.snotex.domain.SlopeAngle
import com.selvilix.snotex.presentation.SlopeAngleContent
import com.selvilix.snotex.presentation.SlopeReading

/**
 * The slope-angle pane: the angle in large type, the live sensor data and a note on what the
 * reading is — measured from the phone's motion sensor, and not an avalanche forecast.
 *
 * Reads [rememberSlopeReading], which samples [Sensor.TYPE_GRAVITY] (or a low-pass filtered
 * accelerometer) on the phone and converts it with [SlopeAngle.fromGravity]. On a device with
 * no usable motion sensor it shows the unavailable message instead of a value.
 *
 * @param snackbar Host state handed to the link opener.
 * @param onOpenDataSources Opens the Data sources screen.
 */
@Composable
fun SlopeAnglePane(
    snackbar: SnackbarHostState,
    onOpenDataSources: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val reading = rememberSlopeReading()
    // The model is derived from the current reading on every recomposition, so each published
    // sample updates the text.
    val model = SlopeAngleContent.model(reading)
    val openLink = rememberLinkOpener(snackbar)
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Live angle readout. The value is announced by its spoken form instead of the
        // characters on screen.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Slope Angle",
                    modifier = Modifier.fillMaxWidth().semantics { heading() },
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = model.angleText,
                    modifier = Modifier.fillMaxWidth().clearAndSetSemantics {
                        contentDescription = model.angleSpoken
                    },
                    style = MaterialTheme.typography.displayLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "Lay the phone flat on the slope surface for best results.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Live sensor data — pitch, roll and the sensor status.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = "Live sensor data",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics { heading() },
                )
                SensorRow("Pitch", model.pitchText)
                SensorRow(
                    "Roll",
                    model.rollText,
                )
                SensorRow("Status", model.statusText)
            }
        }

        // About this reading — what the value measures and what it does not.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "About this reading",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    text = "This is the angle of the phone, measured by its motion sensor and " +
                        "shown in whole degrees. A phone case, uneven snow or how the phone " +
                        "sits on the surface can change it.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = "It is not a measurement of the terrain and not an avalanche " +
                        "forecast. A slope angle on its own does not tell you whether a slope " +
                        "is safe.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = SlopeAngleContent.SAFETY,
                    style = MaterialTheme.typography.bodyMedium,
                )
                HorizontalDivider()
                TextButton(onClick = onOpenDataSources) { Text("Data sources") }
                TextButton(
                    onClick = { openLink(SlopeAngleContent.AVALANCHE_CENTER.url) },
                ) { Text("Avalanche centre") }
            }
        }
    }
}

/** One label/value row in the Live sensor data card. */
@Composable
private fun SensorRow(label: String, value: String) {
    // mergeDescendants: one stop — the screen reader speaks the whole row together, not the
    // caption and the value as two separate halves.
    Row(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End,
        )
    }
}

/** Minimum spacing between slope-angle UI republishes. */
private const val PUBLISH_INTERVAL_MS = 200L

/**
 * Samples the phone's motion sensor on-device and republishes a [SlopeReading] at most every
 * [PUBLISH_INTERVAL_MS]. Prefers the platform [Sensor.TYPE_GRAVITY] sensor; if the phone lacks
 * it but has an accelerometer, falls back to a low-pass gravity filter ([LowPassGravity]). If
 * there is no usable motion sensor, returns [SlopeReading.Unavailable]. The gravity vector is
 * mapped by [SlopeAngle.fromGravity] using the current [ScreenRotation]. Sampling is
 * lifecycle-scoped: the listener registers on resume and unregisters on pause or dispose, and
 * the reading falls back to [SlopeReading.Waiting].
 */
@Composable
private fun rememberSlopeReading(): SlopeReading {
    val context = LocalContext.current
    val sensorManager = remember(context) { context.getSystemService(SensorManager::class.java) }
    val gravitySensor = remember(sensorManager) {
        sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY)
    }
    val accelerometerSensor = remember(sensorManager) {
        sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    }
    val source = MotionSource.choose(
        hasGravitySensor = gravitySensor != null,
        hasAccelerometer = accelerometerSensor != null,
    )
    val rotation = ScreenRotation.fromSurfaceRotation(
        LocalView.current.display?.rotation ?: Surface.ROTATION_0,
    )
    // This is remembered before the early return, so the state slot exists on both paths. A later
    // recomposition that finds a sensor starts from Waiting.
    val reading = remember { mutableStateOf<SlopeReading>(SlopeReading.Waiting) }

    // Besides reporting no sensor, this check smart-casts sensorManager to non-null for the
    // register and unregister calls below.
    if (sensorManager == null || source == MotionSource.NONE) {
        return SlopeReading.Unavailable
    }

    // The source is GRAVITY only when a gravity sensor is available; any other source uses the
    // accelerometer.
    val sensor = if (source == MotionSource.GRAVITY) gravitySensor else accelerometerSensor
    // Rotation is a key because the listener captures it. Without the key, turning the screen
    // would keep mapping the gravity vector with the old rotation until the next pause.
    LifecycleResumeEffect(sensor, rotation) {
        // This starts at zero so the first event after each resume publishes at once, because
        // elapsedRealtime counts from boot. The throttle clock and the filter are rebuilt every
        // time the effect restarts, so a resumed pane does not continue from an old average.
        var lastShownAt = 0L
        val filter = LowPassGravity()
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // The first three values are the x, y and z axes in device coordinates. Both
                // sensor types report these three values.
                val raw = GravityVector(event.values[0], event.values[1], event.values[2])
                // The accelerometer fallback is low-pass filtered; the gravity sensor is used as is.
                val gravity = if (source == MotionSource.GRAVITY) raw else filter.update(raw)
                val now = SystemClock.elapsedRealtime()
                // This limits UI updates, not sampling. If events arrive every 60 ms after a
                // publish, those at 60, 120 and 180 ms are dropped and the one at 240 ms is
                // published.
                if (now - lastShownAt < PUBLISH_INTERVAL_MS) return
                lastShownAt = now
                val angle = SlopeAngle.fromGravity(gravity, rotation)
                // A null angle shows Waiting rather than keeping the last Live value, so a reading
                // that cannot be converted never leaves an old angle on screen.
                reading.value = if (angle != null) SlopeReading.Live(angle) else SlopeReading.Waiting
            }

            // Accuracy changes are ignored. The status shown comes only from the reading.
            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }
        // SENSOR_DELAY_UI sets how often samples are delivered. PUBLISH_INTERVAL_MS further limits
        // how often that rate reaches the UI.
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        onPauseOrDispose {
            sensorManager.unregisterListener(listener)
            // This resets on pause so that, after resuming, the last angle is not shown as live
            // before a new sample arrives.
            reading.value = SlopeReading.Waiting
        }
    }
    return reading.value
}
