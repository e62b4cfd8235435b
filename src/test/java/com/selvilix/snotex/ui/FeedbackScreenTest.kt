/*
 * Checks the feedback form when no diagnostics attachment is passed in: the limits on subject and
 * message length, the mailto intent it starts, and the fallback offered when no email app
 * resolves. Robolectric's shadow application records started activities instead of launching them,
 * and its package manager decides which intents resolve. The second test turns on activity
 * checking and registers only the chooser, so the email intent cannot start. The screen then
 * offers sharing and copying instead.
 */
package com.selvilix.snotex.ui

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.selvilix.snotex.presentation.FeedbackEmail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class FeedbackScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * A plain Application is enough here, because these screens are built without the app
     * container.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Returns the first item of the primary clip and fails if nothing was copied.
     */
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test fun writesFeedbackWithinItsLimitsAndOpensTheEmailApp() {
        var left = false
        // left becomes true only when the Back icon calls onBack, which is checked at the end.
        compose.setContent { FeedbackScreen(onBack = { left = true }) }
        // Choosing Bug Report changes the message hint and adds a bracketed kind to the subject,
        // as the checks below show.
        compose.onNodeWithText("Bug Report").performClick()
        compose.onNodeWithText("Describe what happened and what you were doing when it did.").assertExists()
        // "Depth " plus 200 x's is 206 characters. Cut to 120, it keeps "Depth " and 114 x's,
        // which is what the subject check expects after "[Bug Report] ".
        compose.onNodeWithText("Subject (optional)").performTextInput("Depth " + "x".repeat(200))
        // 6100 characters is 100 over the message limit, so the field must drop the excess.
        compose.onNodeWithText("Your message").performTextInput("y".repeat(6100))
        // The message is cut at 6000 characters and the counter shows from 4800.
        compose.onNodeWithText("Describe what happened and what you were doing when it did.  6000 / 6000").assertExists()
        // This click switches app details off, so the body must not contain the package name.
        compose.onNodeWithText("Include app details").performScrollTo().performClick()
        compose.onNodeWithText("Open email app").performScrollTo().performClick()

        // Activity checking is off by default in Robolectric, so the SENDTO intent is recorded
        // even with no mail app installed.
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals("mailto:", sent.dataString)
        assertEquals(listOf(FeedbackEmail.RECIPIENT), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // The subject is cut at 120 characters.
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith("[Bug Report] Depth " + "x".repeat(114)))
        val body = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        // Containing 6000 y's but not 6001 pins the cut to exactly 6000.
        assertTrue(body.contains("y".repeat(6000)) && !body.contains("y".repeat(6001)))
        assertTrue("app details left out", !body.contains("com.selvilix.snotex"))
        // The screen reports the hand-off once the intent has been started.
        compose.onNodeWithText("Your email app opened", substring = true).assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        assertTrue(left)
    }

    @Test fun offersShareAndCopyWhenNoEmailAppAnswers() {
        // With checkActivities on, startActivity throws for any intent that nothing resolves, and
        // this is how a device with no email app is simulated.
        shadowOf(app).checkActivities(true)
        // Only the share sheet can be opened on this device.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } },
        )
        compose.setContent { FeedbackScreen(onBack = {}) }
        compose.onNodeWithText("Your message").performTextInput("The Berthoud depth looks stale")
        compose.onNodeWithText("Open email app").performScrollTo().performClick()
        // The failed start switches the screen to its fallback actions rather than failing
        // silently.
        compose.onNodeWithText("No email app was found", substring = true).assertExists()

        // The address is copied without a notice.
        compose.onNodeWithText("Copy contact@feedback.example").performScrollTo().performClick()
        // The clip holds the bare contact address with nothing added.
        assertEquals("contact@feedback.example", clip())

        // Share message wraps an ACTION_SEND in a chooser, the one intent registered above as
        // resolvable.
        compose.onNodeWithText("Share message").performScrollTo().performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("The Berthoud depth looks stale"))
        compose.onNodeWithText("share sheet opened", substring = true).assertExists()

        compose.onNodeWithText("Copy message").performScrollTo().performClick()
        // The copied text includes the typed message, not only the address.
        assertTrue(clip().contains("The Berthoud depth looks stale"))
        compose.onNodeWithText("Your message was copied", substring = true).assertExists()
        // Once a copy worked, only sharing is still offered.
        assertEquals(0, compose.onAllNodesWithText("Copy message").fetchSemanticsNodes().size)
    }
}
