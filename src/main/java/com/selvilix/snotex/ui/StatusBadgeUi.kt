package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.ui.theme.warningColor

/**
 * The status badge for a station's fetch state.
 *
 * [text] is the rendered status line. [isWarning] is true when the badge should be painted in the
 * warning color.
 */
data class StatusBadgeUi(
    val text: String,
    val isWarning: Boolean,
)

/**
 * Status text on a lightly tinted surface; warning statuses use the warning
 * color, all others stay in the calm on-surface-variant color.
 */
@Composable
fun StatusBadge(status: StatusBadgeUi) {
    // The surface uses the same color at 12% alpha, so the badge tint always matches its text.
    val color = if (status.isWarning) warningColor() else MaterialTheme.colorScheme.onSurfaceVariant
    Surface(
        shape = MaterialTheme.shapes.small,
        color = color.copy(alpha = 0.12f),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            status.text,
            style = MaterialTheme.typography.bodyMedium,
            color = color,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}
