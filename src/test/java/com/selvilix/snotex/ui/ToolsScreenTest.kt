package com.selvilix.snotex.ui

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.Surface
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.selvilix.snotex.SnoTeXApplication
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ToolsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<SnoTeXApplication>()
    private var dataSourcesOpened = 0

    /** Shows the Tools tab over the app's own repositories, the way SnoTeXApp builds its model. */
    private fun show(firstText: String = "Snowmobiling") {
        val c = app.container
        val model = ChecklistsViewModel(c.checklists, c.checklistReset, c.clock)
        compose.setContent { ToolsScreen(model, onOpenDataSources = { dataSourcesOpened++ }) }
        compose.waitForText(firstText)
    }

    private fun file(name: String) = File(app.filesDir, "snotex/$name").apply { parentFile!!.mkdirs() }

    @Test
    fun picksChecklistsOrSlopeAngle() {
        show()
        compose.onNodeWithText("Slope Angle").performClick()
        compose.onNodeWithText("Live sensor data").assertExists()
        compose.onNodeWithText("Snowmobiling").assertDoesNotExist()
        compose.onNodeWithText("Checklists").performClick()
        compose.waitForText("Snowmobiling")
        compose.onNodeWithText("Live sensor data").assertDoesNotExist()
    }

    @Test
    fun ticksAndUnticksAnItemWithItsCompletionTime() {
        show()
        val box = compose.onNodeWithContentDescription("Radio charged and paired")
        box.assertIsOff().performClick()
        compose.waitForText("Completed ", substring = true)
        box.assertIsOn().performClick()
        compose.waitUntil(5_000) { !compose.exists("Completed ", substring = true) }
        box.assertIsOff()
    }

    @Test
    fun renamesInlineSavingOnDoneAndKeepingTheNameOnCancel() {
        show()
        compose.onNodeWithText("Radio charged and paired").performClick()
        compose.onNodeWithText("Item").performTextReplacement("Radio checked")
        compose.onNodeWithText("Item").performImeAction()
        compose.waitForText("Radio checked")
        compose.onNodeWithText("Radio checked").performClick()
        compose.onNodeWithText("Item").performTextReplacement("Nope")
        compose.onNodeWithContentDescription("Cancel").performClick()
        compose.waitForText("Radio checked")
        compose.onNodeWithText("Nope").assertDoesNotExist()
    }

    @Test
    fun addsCustomItemsDropsAnEmptyOneAndResetsToTheTemplatesAfterConfirming() {
        show()
        val list = compose.onNode(hasScrollToKeyAction())
        list.performScrollToKey("add-snowmobiling")
        compose.onNodeWithText("Add custom item", useUnmergedTree = true).performClick()
        compose.waitForText("Custom Item")
        compose.onNodeWithText("Item").performTextReplacement("")
        compose.onNodeWithContentDescription("Save").performClick()
        compose.waitUntil(5_000) { !compose.exists("Item") }
        list.performScrollToKey("add-snowmobiling")
        compose.onNodeWithText("Add custom item", useUnmergedTree = true).performClick()
        compose.waitForText("Custom Item")
        compose.onNodeWithText("Item").performTextReplacement("Spare gloves")
        compose.onNodeWithContentDescription("Save").performClick()
        compose.waitForText("Spare gloves")
        assertEquals(7, app.container.checklists.state.value.checklists.lists.first().items.size)

        list.performScrollToKey("reset")
        compose.onNodeWithText("Reset All Checkboxes").performClick()
        compose.onNode(hasText("Reset") and hasAnyAncestor(isDialog())).performClick()
        compose.settle { app.container.checklists.state.value.checklists.lists.first().items.size == 6 }
        compose.onNodeWithText("Spare gloves").assertDoesNotExist()
    }

    @Test
    fun autoResetIntervalUnchecksItemsDoneLongAgo() {
        file("checklists.v1.json").writeText(
            """{"version":1,"checklists":[{"id":"trip","title":"Trip","items":[{"id":"a","title":"Beacon",""" +
                """"checked":true,"createdAt":"2020-01-01T00:00:00Z","lastCheckedAt":"2020-01-01T00:00:00Z"}]}]}""",
        )
        show("Trip")
        // Never is the default, so the old check mark stays.
        compose.onNodeWithContentDescription("Beacon").assertIsOn()
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("auto-reset")
        compose.onNodeWithContentDescription("Checklist reset: Never").performClick()
        compose.onNodeWithText("24 hours").performClick()
        compose.settle { !app.container.checklists.state.value.checklists.lists[0].items[0].isChecked }
        compose.onNodeWithContentDescription("Beacon").assertIsOff()
    }

    @Test
    fun startsFreshAfterConfirmingWhenTheChecklistsFileIsUnreadable() {
        file("checklists.v1.json").writeText("{ not json")
        show("Your checklists couldn't be read")
        compose.onNodeWithText("Start fresh").performClick()
        compose.onNode(hasText("Start fresh") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("Snowmobiling")
    }

    @Test
    fun slopeAngleFollowsTheGravitySensorAndTheDisplayRotationAndLinksOut() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
        sensors.addSensor(gravity)
        show()
        compose.onNodeWithText("Slope Angle").performClick()
        compose.waitForText("Waiting for the motion sensor")
        // 30° down the phone's long axis: pitch 30°, roll 0° in the natural rotation.
        send(sensors, gravity, 0f, 4.9f, 8.487f)
        compose.waitForText("Running")
        compose.onNodeWithContentDescription("Slope angle 30 degrees").assertExists()
        assertEquals(listOf("30°", "0°"), listOf(valueOf("Pitch"), valueOf("Roll")))

        // A quarter turn moves the same tilt from pitch to roll.
        @Suppress("DEPRECATION")
        shadowOf(compose.activity.windowManager.defaultDisplay).setRotation(Surface.ROTATION_90)
        compose.onNodeWithText("Checklists").performClick()
        compose.onNodeWithText("Slope Angle").performClick()
        send(sensors, gravity, 0f, 4.9f, 8.487f)
        compose.waitForText("Running")
        assertEquals(listOf("0°", "30°"), listOf(valueOf("Pitch"), valueOf("Roll")))

        compose.onNodeWithText("Data sources").performScrollTo().performClick()
        assertEquals(1, dataSourcesOpened)
        compose.onNodeWithText("Avalanche centre").performScrollTo().performClick()
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://avalanche.org/", opened.dataString)
    }

    @Test
    fun slopeAngleFallsBackToALowPassFilteredAccelerometer() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        show()
        compose.onNodeWithText("Slope Angle").performClick()
        send(sensors, accelerometer, 0f, 0f, 9.8f)
        compose.waitForText("0°")
        // Unfiltered this would read 90°; the filter moves a fifth of the way: (0, 1.96, 7.84) is 14°.
        send(sensors, accelerometer, 0f, 9.8f, 0f)
        compose.waitUntil(5_000) { compose.exists("14°") }
    }

    @Test
    fun slopeAngleIsUnavailableWithoutAMotionSensor() {
        show()
        compose.onNodeWithText("Slope Angle").performClick()
        compose.waitForText("This phone has no motion sensor the tool can use")
        compose.onNodeWithContentDescription("Slope angle unavailable").assertExists()
    }

    /** One sensor sample, past the pane's 200 ms publishing throttle. */
    private fun send(sensors: org.robolectric.shadows.ShadowSensorManager, sensor: Sensor, x: Float, y: Float, z: Float) {
        compose.waitForIdle()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        compose.runOnIdle { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(x, y, z)).build()) }
    }

    /** The value beside [label] in the Live sensor data card. */
    private fun valueOf(label: String): String {
        val row = compose.onNodeWithText(label, substring = true).fetchSemanticsNode()
        return row.config[androidx.compose.ui.semantics.SemanticsProperties.Text].map { it.text }.last()
    }
}

internal fun SemanticsNodeInteractionsProvider.exists(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

/** Waits for [condition] on the app's state, letting the main looper run in between. */
internal fun androidx.compose.ui.test.junit4.ComposeTestRule.settle(condition: () -> Boolean) =
    waitUntil(5_000) { waitForIdle(); condition() }

internal fun androidx.compose.ui.test.junit4.ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(5_000) { exists(text, substring) }
