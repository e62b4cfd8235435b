package com.selvilix.snotex.testing

import androidx.compose.ui.test.junit4.ComposeTestRule

/** Waits for [done], letting the main looper run what the IO threads hand back to it. */
fun ComposeTestRule.until(done: () -> Boolean) {
    repeat(100) {
        waitForIdle()
        if (done()) return
        Thread.sleep(100)
    }
    throw AssertionError("condition not met")
}
