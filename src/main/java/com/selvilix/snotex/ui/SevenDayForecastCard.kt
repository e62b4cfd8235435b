/*
 * Renders a forecast block as a card: notices at the top, one tappable row per day, then the
 * update and download times and an optional link. SevenDayForecastCard keeps the set of expanded
 * day ids and passes each DayRow its expanded flag and a toggle callback. DayRow always shows the
 * day's parts through Part, and shows the longer Detail entries only while expanded. Note and
 * LinkLine carry the card's free-text lines.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.presentation.ResortLink
import com.selvilix.snotex.presentation.SevenDayBlock
import com.selvilix.snotex.presentation.SevenDayDay
import com.selvilix.snotex.presentation.SevenDayDetail
import com.selvilix.snotex.presentation.SevenDayForecastText
import com.selvilix.snotex.presentation.SevenDayPart
import com.selvilix.snotex.ui.theme.warningColor

/**
 * The NWS seven-day forecast for the selected location point.
 *
 * Everything here is display-only. The one decision this layer owns is which rows are expanded:
 * disclosure state lives in the view and is kept with rememberSaveable.
 */
@Composable
fun SevenDayForecastCard(block: SevenDayBlock, openLink: (String) -> Unit) {
    // The expanded ids are saved as a plain list and restored into a snapshot list, so changing it
    // recomposes the card. Rows that were open stay open after the state is restored.
    val open = rememberSaveable(saver = listSaver(save = { it.toList() }, restore = { it.toMutableStateList() })) {
        mutableStateListOf<String>()
    }

    // Notices come first in a fixed order. The saved notice is always warning-coloured, while the
    // message is coloured only when block.isWarning is set.
    SectionCard("Seven-Day Weather Forecast (NWS)") {
        block.savedNotice?.let { Note(it, warning = true) }
        block.message?.let { Note(it, warning = block.isWarning) }
        block.note?.let { Note(it, warning = false) }
        block.zoneCaption?.let { Note(it, warning = false) }

        for ((index, day) in block.days.withIndex()) {
            // Dividers go between rows only, so three days get two dividers and one day gets none.
            if (index > 0) HorizontalDivider()
            // Expansion is keyed by day id, not by position. An open day stays open if the list is
            // reordered, and days sharing an id open and close together.
            val isOpen = day.id in open
            DayRow(
                day = day,
                expanded = isOpen,
                onClick = { if (isOpen) open.remove(day.id) else open.add(day.id) },
            )
        }

        // The update time, download time and link are shown only when present, below all the days.
        block.updatedText?.let { Note(it, warning = false) }
        block.downloadedText?.let { Note(it, warning = false) }
        block.link?.let { LinkLine(it, openLink) }
    }
}

@Composable
internal fun Note(text: String, warning: Boolean) {
    // The warning colour comes from warningColor(). Other notes use the muted onSurfaceVariant
    // colour.
    Text(
        text,
        color = if (warning) warningColor() else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** A link row that opens [link] in the browser. */
@Composable
internal fun LinkLine(link: ResortLink, openLink: (String) -> Unit) {
    LinkRow(link.title, link.display, "↗", "${link.title}, ${link.display}, opens in the browser") { openLink(link.url) }
}

@Composable
private fun DayRow(day: SevenDayDay, expanded: Boolean, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(
                    onClickLabel = if (expanded) "Hide NWS's detailed forecast for this day"
                    else "Show NWS's detailed forecast for this day",
                    role = Role.Button,
                    onClick = onClick,
                )
                // Mirror the disclosed state for TalkBack so a screen reader can tell whether the
                // row is "Expanded" or "Collapsed" without inferring it from the children's
                // visibility.
                .semantics(mergeDescendants = true) {
                    // The spokenLabel is set as the merged row's description, and the state line
                    // after it reports whether the row is open.
                    contentDescription = day.spokenLabel
                    stateDescription = if (expanded) "Expanded" else "Collapsed"
                }
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(
                    day.heading,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Text(
                    if (expanded) "▴" else "▾",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Parts are drawn inside the clickable area and show in both states, so tapping a part
            // toggles the day.
            for (part in day.parts) Part(part)
        }

        // Details sit outside the clickable column, so tapping them never collapses the day.
        if (expanded) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                for (detail in day.details) Detail(detail)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Part(part: SevenDayPart) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // FlowRow moves the chance text to a new line when title, temperature and chance do not
        // fit across the width.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(part.title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Text(part.temperature, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            // A null chance draws nothing. Otherwise the value is worded by chanceOfPrecip.
            part.chance?.let {
                Text(
                    SevenDayForecastText.chanceOfPrecip(it),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        part.summary?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun Detail(detail: SevenDayDetail) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(detail.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        Text(detail.temperatureLine, style = MaterialTheme.typography.bodySmall)
        Text(detail.description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Wind is optional. The title, temperature line and description are always shown.
        detail.wind?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
