/*
 * Builds one hint line under the feedback message from the feedback type and the message length.
 * The message is read from a Compose State, so the hint recomposes as the user types.
 */
package com.selvilix.snotex.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.selvilix.snotex.presentation.FeedbackLimits
import com.selvilix.snotex.presentation.FeedbackType

internal class FeedbackHintText(
    private val type: FeedbackType,
    private val message: State<String>,
) {
    @Composable
    operator fun invoke() {
        // Bug-report hint, plus a character count once the message nears its limit.
        val hint =
            listOfNotNull(
                if (type == FeedbackType.BUG_REPORT) {
                    "Describe what happened and what you were doing when it did."
                } else {
                    // listOfNotNull drops this null, so other types add nothing and leave no
                    // leading separator.
                    null
                },
                if (message.value.length >= 4800) {
                    "${message.value.length} / ${FeedbackLimits.MESSAGE}"
                } else {
                    null
                },
            ).joinToString(separator = "  ")
        // When neither part applies the joined string is empty and no Text is emitted at all.
        if (hint.isNotEmpty()) {
            Text(
                text = hint,
            )
        }
    }
}
