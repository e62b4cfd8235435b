/*
 * Renders one station as a clickable Material card: a name row with an optional state chip and an
 * overflow menu, then depth with a trend arrow and change label, then optional freshness,
 * temperature and forecast lines. StationCard decides whether the card is wrapped in a
 * SwipeRevealRow, driven by the StationSwipe it is given, or drawn on its own; both paths draw the
 * same StationCardBody, so the overflow menu's remove item is present either way. The menu's open
 * flag is remembered state local to each card body. Two helpers map every SnowTrend to a visible
 * glyph and a matching spoken description.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.domain.FreshnessTone
import com.selvilix.snotex.domain.SnowTrend
import com.selvilix.snotex.presentation.StationRowModel
import com.selvilix.snotex.ui.theme.warningColor

/**
 * Entry point for a station row; when swipe is supplied, its revealed state and callbacks are
 * forwarded to SwipeRevealRow, and onRemoveRequested still serves the overflow menu inside the
 * card.
 */
@Composable
fun StationCard(
    row: StationRowModel,
    onClick: () -> Unit,
    onRemoveRequested: () -> Unit,
    modifier: Modifier = Modifier,
    menuLabel: String = "Remove from Dashboard",
    /**
     * When non-null the card becomes a swipe-to-remove row; null renders the plain card.
     */
    swipe: StationSwipe? = null,
) {
    if (swipe == null) {
        StationCardBody(row, onClick, onRemoveRequested, modifier, menuLabel)
    } else {
        SwipeRevealRow(
            revealed = swipe.revealed,
            onRevealedChange = swipe.onRevealedChange,
            actionLabel = swipe.label,
            actionDescription = swipe.description,
            onAction = swipe.onRemove,
            modifier = modifier,
            visibleActionWindow = swipe.visibleActionWindow,
        ) {
            // The caller's modifier is already applied to SwipeRevealRow, so the body gets an
            // empty Modifier to avoid applying sizing or padding twice.
            StationCardBody(row, onClick, onRemoveRequested, Modifier, menuLabel)
        }
    }
}

@Composable
private fun StationCardBody(
    row: StationRowModel,
    onClick: () -> Unit,
    onRemoveRequested: () -> Unit,
    modifier: Modifier,
    menuLabel: String,
) {
    // Plain remember keeps the flag across recompositions only, so the menu comes back closed if
    // the card leaves composition.
    val menuOpen = remember { mutableStateOf(false) }
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
    ) {
        // The small end padding keeps the overflow IconButton close to the card edge; the body
        // column below adds its own end inset.
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Name (flex), then the state code chip when present, then the overflow menu.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = row.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                val stateCode = row.state
                // Both null and blank codes skip the chip, so a state of "" or "  " draws nothing
                // rather than an empty pill.
                if (!stateCode.isNullOrBlank()) {
                    StateChip(code = stateCode)
                }
                // The Box gives the DropdownMenu the IconButton's position as its anchor, so the
                // menu opens at the button.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { menuOpen.value = true }) {
                        Icon(
                            imageVector = Icons.Filled.MoreVert,
                            contentDescription = "More options for ${row.name}",
                        )
                    }
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false },
                    ) {
                        DropdownMenuItem(
                            text = { Text(menuLabel) },
                            onClick = {
                                menuOpen.value = false
                                onRemoveRequested()
                            },
                        )
                    }
                }
            }
            // Depth with the trend glyph to its right, vertically centred with the digits.
            Column(
                modifier = Modifier.padding(end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weighted depth text fills the row, keeping the trend indicator flush
                    // against the card's right inset.
                    Text(
                        text = row.depthLine,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    TrendIndicator(trend = row.trend, delta = row.deltaLabel)
                }
                // Freshness and temperature lines; a WARNING tone is drawn in the warning color.
                for (line in listOfNotNull(row.freshness, row.temperature)) {
                    // listOfNotNull drops absent lines, so with only a temperature set a single
                    // Text is drawn, and with both null none; any tone other than WARNING uses
                    // onSurfaceVariant.
                    Text(
                        text = line.text,
                        color = if (line.tone == FreshnessTone.WARNING) {
                            warningColor()
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Forecast line, when present.
                row.forecast?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * The station's state code as a small tonal chip beside the name.
 */
@Composable
private fun StateChip(code: String) {
    // The 4 dp horizontal padding sits outside the chip's shape, spacing it from the name and the
    // menu button.
    Surface(
        modifier = Modifier.padding(horizontal = 4.dp),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Text(
            text = code,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
}

@Composable
private fun TrendIndicator(trend: SnowTrend, delta: String?) {
    // The 6 dp spacing only appears when the delta label is present; with delta null the row holds
    // just the glyph.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph has no spoken name, so give TalkBack an explicit description.
        Text(
            text = trendGlyph(trend),
            modifier = Modifier.semantics { contentDescription = trendDescription(trend) },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleLarge,
        )
        // Change-since-previous label as quiet subdued text.
        if (delta != null) {
            // Shown in labelLarge beside the titleLarge glyph, so the change reads smaller than
            // the arrow.
            Text(
                text = delta,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Single-line arrow glyph for a snow trend (↑/↓/↔/?).
 */
internal fun trendGlyph(trend: SnowTrend): String = when (trend) {
    // The when has no else branch, so adding a SnowTrend constant fails to compile until it gets a
    // glyph here.
    SnowTrend.RISING -> "↑"
    SnowTrend.FALLING -> "↓"
    SnowTrend.STABLE -> "↔"
    SnowTrend.UNKNOWN -> "?"
}

/** TalkBack text for the trend glyph, which has no spoken name of its own. */
private fun trendDescription(trend: SnowTrend): String = when (trend) {
    // Each case mirrors trendGlyph, so the spoken text always matches the arrow shown, for example
    // RISING gives ↑ and Snow depth rising.
    SnowTrend.RISING -> "Snow depth rising"
    SnowTrend.FALLING -> "Snow depth falling"
    SnowTrend.STABLE -> "Snow depth steady"
    SnowTrend.UNKNOWN -> "Trend unknown"
}
