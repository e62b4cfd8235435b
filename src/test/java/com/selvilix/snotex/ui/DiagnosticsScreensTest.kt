/*
 * Drives the diagnostics screen, the event list and the log attachment on the feedback form
 * through Compose UI tests under Robolectric. All three tests share one AppDiagnostics, built for
 * each test instance from a file log in the cache dir, a preference store in the files dir, a
 * single-thread recorder and an export store. Each test renders a composable, acts on it by its
 * visible text, and then waits, because recording and exporting finish off the main thread.
 * waitFor polls the semantics tree, and started polls the shadow application for launched intents.
 * Exported content URIs are read back through the content resolver, which is why the FileProvider
 * root cache is cleared before each test.
 */
package com.selvilix.snotex.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.selvilix.snotex.SnoTeXApplication
import com.selvilix.snotex.data.AppDiagnostics
import com.selvilix.snotex.data.DiagnosticsRecorder
import com.selvilix.snotex.data.local.DiagnosticsExportStore
import com.selvilix.snotex.data.local.DiagnosticsPreference
import com.selvilix.snotex.data.local.FileDiagnosticsLogStore
import com.selvilix.snotex.data.local.diagnosticsPreferenceStore
import java.io.File
import java.time.Clock
import java.util.concurrent.Executors
import com.selvilix.snotex.testing.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Diagnostics as a build with diagnostics available has them: built like AppContainer's, with available = true. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class DiagnosticsScreensTest {
    /**
     * Hosts setContent and the node finders used below; JUnit builds a new rule along with each
     * test instance.
     */
    @get:Rule val compose = createComposeRule()

    /**
     * The cast to SnoTeXApplication fails unless that class is the application Robolectric
     * creates.
     */
    private val app = ApplicationProvider.getApplicationContext<SnoTeXApplication>()
    /**
     * The same log instance goes both to the recorder, which writes to it, and to AppDiagnostics,
     * so the screens read and export what the recorder wrote.
     */
    private val log = FileDiagnosticsLogStore(File(File(app.cacheDir, "snotex-diagnostics"), "diagnostics.jsonl"))
    /**
     * Both true flags model a build where diagnostics are available, and start() runs before any
     * test sets content. The recorder writes through a single-thread executor, so events reach the
     * log in call order but only after the call returns; that is why the tests wait instead of
     * asserting at once.
     */
    private val diagnostics = AppDiagnostics(
        true,
        DiagnosticsPreference(diagnosticsPreferenceStore(File(app.filesDir, "snotex"))),
        DiagnosticsRecorder(true, log, Clock.systemUTC(), Executors.newSingleThreadExecutor()),
        log,
        DiagnosticsExportStore(File(app.cacheDir, "snotex-diagnostics-exports"), Clock.systemUTC()),
    ).apply { start() }

    /** FileProvider keeps each authority's roots in a static cache; every test has its own cache dir. */
    @org.junit.Before fun forgetFileProviderRoots() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * substring = true lets a phrase match inside a longer label, such as the start of the "On.
     * Events are being recorded" status.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /**
     * Blocks until at least one node contains [text]; the timeout comes from the shared until
     * helper.
     */
    private fun waitFor(text: String) = compose.until { count(text) > 0 }

    /** The next activity the app started; the share sheet opens once the export file is built off the main thread. */
    private fun started(): Intent {
        // Tries up to 100 times with 100 ms sleeps, so the export gets at least ten seconds before
        // the test fails.
        repeat(100) {
            // Lets pending composition and main-looper work run, so a click can reach
            // startActivity.
            compose.waitForIdle()
            // nextStartedActivity removes the intent it returns, so each launched intent is read
            // only once.
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("nothing was started")
    }

    /**
     * Returns the first item of the primary clip; the !! fails the test if nothing has been copied
     * yet.
     */
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /**
     * events counts calls to the screen's last callback, which the View recent events button is
     * expected to trigger exactly once.
     */
    @Test fun switchesLoggingExportsAndClearsTheLog() {
        var events = 0
        compose.setContent { DiagnosticsScreen(DiagnosticsViewModel(diagnostics), currentAppDetails(), {}, { events++ }) }
        // Logging starts off, and waiting for that status makes sure the switch has loaded before
        // it is clicked.
        waitFor("Off. Nothing is being recorded.")
        compose.onNodeWithText("Enable diagnostics logging").performClick()
        waitFor("On. Events are being recorded")
        // The test event carries the "Test log entry" text that the export check below searches
        // for.
        compose.onNodeWithText("Write test event").performScrollTo().performClick()
        // Enabling records an event of its own; the launch came while logging was off.
        waitFor("2 events")

        compose.onNodeWithText("Export log").performScrollTo().performClick()
        // The export file is built off the main thread, so started polls rather than reading the
        // intent at once.
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra without a class argument is deprecated on newer API levels, and the
        // suppression only silences that warning.
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Only the authority and the exports path are compared; the file name after the last slash
        // is dropped from the comparison.
        assertEquals("content://com.selvilix.snotex.diagnostics/exports/", uri.toString().substringBeforeLast('/') + "/")
        // Opening the URI goes through FileProvider, which needs the root cache reset in
        // forgetFileProviderRoots.
        assertTrue(app.contentResolver.openInputStream(uri)!!.reader().readText().contains("Test log entry"))

        compose.onNodeWithText("Clear log").performScrollTo().performClick()
        // The confirm button is matched by text together with a dialog ancestor, so the match
        // stays unique while the screen behind the dialog is still in the tree.
        compose.onNode(hasText("Clear") and hasAnyAncestor(isDialog())).performClick()
        // After clearing, the count label reads No events, so the file itself was emptied and not
        // just hidden.
        waitFor("No events")
        compose.onNodeWithText("View recent events").performScrollTo().performClick()
        // Export and clear never call the navigation callback; only the events button counts.
        assertEquals(1, events)
    }

    @Test fun listsSearchesFiltersAndCopiesEvents() {
        // setEnabled suspends, and runBlocking waits for it, so the test event below is written
        // with logging already on.
        kotlinx.coroutines.runBlocking { diagnostics.setEnabled(true) }
        diagnostics.writeTestEvent()
        compose.setContent { DiagnosticsEventsScreen(DiagnosticsEventsViewModel(diagnostics), onBack = {}) }
        // Both the test entry and the enable event appear; they are the two events in the match
        // count below.
        waitFor("Test log entry")
        waitFor("Diagnostics logging enabled")
        // The filter "test" keeps only the test event and hides the enable event.
        compose.onNodeWithText("Filter events").performTextInput("test")
        compose.until { count("Diagnostics logging enabled") == 0 }
        compose.onNodeWithText("1 of 2 events match.").assertExists()
        // Copy last 50 copies only the events that match the filter: one here.
        compose.onNodeWithText("Copy last 50").performClick()
        assertTrue(clip().contains("diagnostics.test"))
        compose.onNodeWithText("Copied 1 event.").assertExists()
        compose.onNodeWithText("Clear filter").performClick()
        // With the filter cleared, the Errors chip shows nothing because neither event is an
        // error.
        compose.onNodeWithText("Errors").performClick()
        waitFor("No events match the filter.")
        compose.onNodeWithText("All").performClick()
        diagnostics.writeTestEvent()
        // New writes show without a reload; Reload reads the log again.
        compose.until { count("Test log entry") == 2 }
        compose.onNodeWithText("Reload").performClick()
        // Reload reads the log file again, and the enable event comes back from disk.
        waitFor("Diagnostics logging enabled")
    }

    @Test fun attachesTheLogToFeedbackAndOpensItForReview() {
        kotlinx.coroutines.runBlocking { diagnostics.setEnabled(true) }
        var reviewed = false
        // onReviewLog only records the call, so the review button is checked without any
        // navigation.
        compose.setContent { FeedbackScreen(onBack = {}, attachment = FeedbackAttachmentViewModel(diagnostics), onReviewLog = { reviewed = true }) }
        waitFor("Attach diagnostic log")
        compose.onNodeWithText("Review diagnostic log").performScrollTo().performClick()
        assertTrue(reviewed)
        compose.onNodeWithText("Attach diagnostic log").performScrollTo().performClick()
        // Choose email app opens a chooser around an intent that carries the attachment; started
        // waits because the file is built off the main thread.
        compose.onNodeWithText("Choose email app").performScrollTo().performClick()
        @Suppress("DEPRECATION")
        val share = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The attached-log route sends to exactly one fixed recipient.
        assertEquals(listOf("support@feedback.example"), share.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        @Suppress("DEPRECATION")
        assertTrue(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.toString().startsWith("content://com.selvilix.snotex.diagnostics/"))
    }
}
