/*
 * Renders a feedback card's body: the current notice's text, then one full-width button for each
 * action FeedbackFlow lists for that notice. A click hands the action, draft and app details to
 * FeedbackSender. A non-null result goes out through showNotice, so the owner can swap in that
 * notice and its own actions.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.presentation.AppDetails
import com.selvilix.snotex.presentation.FeedbackDraft
import com.selvilix.snotex.presentation.FeedbackFlow
import com.selvilix.snotex.presentation.FeedbackNotice
import com.selvilix.snotex.presentation.FeedbackSender
import com.selvilix.snotex.presentation.FeedbackText

/**
 * Shows one notice with a button for each action it offers; a button may swap the shown notice by
 * calling showNotice.
 */
internal class FeedbackScreenCardContent(
    private val notice: FeedbackNotice,
    private val sender: FeedbackSender,
    private val draft: FeedbackDraft,
    private val showNotice: (FeedbackNotice) -> Unit,
    private val details: AppDetails,
) {
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // orEmpty turns a missing notice text into an empty string, so the Text still renders,
            // just blank, instead of needing a null check.
            Text(
                text = FeedbackText.noticeText(notice).orEmpty(),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Each action's click handler is remembered, so it survives recomposition until
            // sender, action, draft or showNotice changes.
            FeedbackFlow.actionsFor(notice).forEach { action ->
                // Runs the action and, if it yields a follow-up notice, shows that one instead.
                val onClick =
                    remember(sender, action, draft, showNotice) {
                        {
                            // The draft used is the one captured when this lambda was remembered;
                            // passing a new draft instance recreates the lambda.
                            val nextNotice = sender.perform(action, draft, details)
                            // On a null result showNotice is not called, and this code leaves the
                            // shown notice unchanged.
                            if (nextNotice != null) {
                                showNotice(nextNotice)
                            }
                        }
                    }
                // heightIn(min = 48.dp) keeps each button at least 48dp tall even for short
                // labels, while fillMaxWidth stretches it across the padded column.
                OutlinedButton(
                    onClick = onClick,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) {
                    // A missing label falls back to an empty string, leaving a blank but still
                    // clickable button.
                    Text(
                        text = FeedbackText.actionLabel(action).orEmpty(),
                        style = MaterialTheme.typography.labelLarge,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
