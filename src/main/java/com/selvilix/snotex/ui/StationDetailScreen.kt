/*
 * Renders a station's detail screen in Compose from the view model's `ui` state. It triggers
 * refreshes when the screen starts, on first composition and on reconnection, and calls `onBack`
 * once the station is reported missing. The content is one scrolling column inside a
 * pull-to-refresh box. Until a model exists it shows only a spinner. After that it stacks a
 * header, latest data or a placeholder, a history card with a window picker, the optional forecast
 * cards, station info and a safety footnote. `SectionCard` and `DetailRowView` are the shared
 * building blocks for titled cards and label/value rows.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvilix.snotex.presentation.DetailEmptyReason
import com.selvilix.snotex.presentation.DetailRow
import com.selvilix.snotex.presentation.ForecastBlock
import com.selvilix.snotex.presentation.HistoryWindow
import com.selvilix.snotex.presentation.HourlyHistoryPanel
import com.selvilix.snotex.presentation.Next24Block
import com.selvilix.snotex.presentation.Next24ForecastText
import com.selvilix.snotex.presentation.StationDetailModel
import com.selvilix.snotex.presentation.StationDetailSafety
import com.selvilix.snotex.ui.theme.warningColor

/** Station detail: latest conditions, snow history and forecast. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationDetailScreen(
    viewModel: StationDetailViewModel,
    onBack: () -> Unit,
    onOpenDataSources: () -> Unit,
) {
    // `collectAsStateWithLifecycle` collects only while the lifecycle is at least STARTED, so `ui`
    // can lag behind the view model while the screen is stopped.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // The selected window is saved by its enum name as a plain string, so the choice survives
    // configuration changes and saved-state restoration.
    var windowName by rememberSaveable { mutableStateOf(HistoryWindow.HOURS_24.name) }
    // If no entry has the saved name, the lookup falls back to the 24-hour window instead of
    // failing.
    val window = HistoryWindow.entries.firstOrNull { it.name == windowName } ?: HistoryWindow.HOURS_24

    // One host state is shared by the link opener and the Scaffold's SnackbarHost, so any snackbar
    // the opener shows appears on this screen.
    val snackbarState = remember { SnackbarHostState() }
    val openLink = rememberLinkOpener(snackbarState)

    // Refresh whenever the screen is started, plus once on first compose.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { viewModel.refreshIfDue() }
    // Both this effect and the ON_START event fire when the screen first appears, so
    // `refreshIfDue` can be called twice in a row on entry.
    LaunchedEffect(Unit) { viewModel.refreshIfDue() }
    ReconnectionEffect(viewModel) { viewModel.refreshOnReconnection() }

    // Keyed on `isMissing`, the effect restarts whenever the flag changes. It calls `onBack` only
    // when the flag is true; the initial run with false does nothing.
    LaunchedEffect(ui.isMissing) {
        if (ui.isMissing) onBack()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Station") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarState) },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = ui.isRefreshing,
            onRefresh = viewModel::pullToRefresh,
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            // The column must be scrollable so the pull gesture can reach `PullToRefreshBox`
            // through nested scrolling. Spacing of 12dp separates every card.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val detail = ui.model
                // With no model yet, only the spinner shows, even if the notice or forecast blocks
                // are already set.
                if (detail == null) {
                    CenteredSpinner()
                } else {
                    Header(detail)
                    ui.notice?.let { SmallNote(it) }
                    val empty = detail.emptyReason
                    // A non-null `emptyReason` replaces the latest-data card with the placeholder.
                    // A null `emptyMessage` is shown as empty text.
                    if (empty != null) EmptyDetail(empty, detail.emptyMessage.orEmpty()) else LatestCard(detail)
                    // Storing the picked window's name updates `windowName`, which recomposes the
                    // screen with the new window.
                    HistoryCard(detail, window) { windowName = it.name }
                    // Each of the three forecast cards appears only when its block in `ui` is
                    // non-null, in this fixed order.
                    ui.forecast?.let { ForecastCard(it, openLink) }
                    ui.next24?.let { Next24Card(it, openLink) }
                    ui.sevenDay?.let { SevenDayForecastCard(it, openLink) }
                    StationInfoCard(detail)
                    SafetyFootnote(
                        onOpenDataSources = onOpenDataSources,
                        onOpenAvalancheCenter = { openLink(StationDetailSafety.AVALANCHE_CENTER.url) },
                    )
                }
            }
        }
    }
}

/** Disclosure + avalanche-center footnote. */
@Composable
fun SafetyFootnote(
    onOpenDataSources: () -> Unit,
    onOpenAvalancheCenter: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            "Conditions can be delayed, incomplete or inaccurate. Not an avalanche forecast.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        TextButton(onClick = onOpenDataSources) { Text("About these sources") }
        TextButton(onClick = onOpenAvalancheCenter) { Text("Safety & avalanche centers") }
    }
}

/** Station name with its subtitle, if any. */
@Composable
private fun Header(model: StationDetailModel) {
    // The subtitle line is skipped entirely when the string is empty, so no blank gap is left.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(model.name, style = MaterialTheme.typography.headlineSmall)
        if (model.subtitle.isNotEmpty()) {
            Text(
                model.subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Shows one row per entry of `latestRows`, in list order.
 */
@Composable
private fun LatestCard(model: StationDetailModel) {
    SectionCard("Latest data") {
        model.latestRows.forEach { DetailRowView(it) }
    }
}

/** History card with a window picker; hidden when there is neither daily nor hourly data. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HistoryCard(model: StationDetailModel, window: HistoryWindow, onWindow: (HistoryWindow) -> Unit) {
    // The card is hidden only when both sources are absent. With hourly data but no daily chart,
    // the daily window still shows, as the "No daily readings yet." note.
    val hasDaily = model.chart != null
    val hasHourly = model.hourly.isNotEmpty()
    if (!hasDaily && !hasHourly) return

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                HistoryWindow.entries.forEach { w ->
                    SegmentedButton(
                        selected = w == window,
                        onClick = { onWindow(w) },
                        shape = SegmentedButtonDefaults.itemShape(w.ordinal, HistoryWindow.entries.size),
                        label = { Text(w.label) },
                    )
                }
            }
            // A null `hours` selects the daily view. Otherwise the elvis fires only when
            // `hourlyPanel` returns null, because the `let` block returns Unit. For a 24-hour
            // window that shows "No hourly readings for the last 24 hours."
            when (val hours = window.hours) {
                null -> DailyHistory(model)
                else -> model.hourlyPanel(window)?.let { HourlyHistory(it) }
                    ?: SmallNote("No hourly readings for the last $hours hours.")
            }
        }
    }
}

/** Daily history: an inches chart plus change rows. */
@Composable
private fun DailyHistory(model: StationDetailModel) {
    // The note is emitted before the early return, so the daily view is never blank when the chart
    // is missing.
    val chart = model.chart ?: run {
        SmallNote("No daily readings yet.")
        return
    }
    WindowHeader(chart.windowTitle, chart.rangeLabel)
    SmallNote("Snow depth, inches")
    SnowHistoryChartView(chart)
    chart.missingNote?.let { SmallNote(it) }
    model.chartMessage?.let { SmallNote(it) }
    // Change rows follow the chart and its notes.
    model.changeRows.forEach { DetailRowView(it) }
}

/** Hourly history: an hours chart, its missing-data note, a message and change rows. */
@Composable
private fun HourlyHistory(panel: HourlyHistoryPanel) {
    // Without a chart, the header and chart are skipped, but the message and change rows still
    // show.
    val chart = panel.chart
    if (chart != null) {
        WindowHeader(chart.windowTitle, chart.rangeLabel)
        SmallNote("Snow depth, inches")
        HourlySnowChartView(chart)
        chart.missingNote?.let { SmallNote(it) }
    }
    panel.message?.let {
        Text(
            it,
            style = MaterialTheme.typography.bodySmall,
            color = if (panel.isWarning) warningColor() else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    panel.changeRows.forEach { DetailRowView(it) }
}

/** Window title over its range label. */
@Composable
private fun WindowHeader(title: String, rangeLabel: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(
            rangeLabel,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Small, muted text used for captions, empty states and the screen notice.
 */
@Composable
private fun SmallNote(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun ForecastCard(forecast: ForecastBlock, openLink: (String) -> Unit) {
    SectionCard("This Hour's Forecast (NWS)") {
        ForecastLines(forecast, openLink)
    }
}

/** A forecast block's lines: its notices, its rows, then the period note, the times and the link. */
@Composable
internal fun ForecastLines(forecast: ForecastBlock, openLink: (String) -> Unit) {
    // The order is fixed. The stale notice is always a warning, the message is a warning only when
    // `isWarning` is set, and the later notes never are.
    forecast.staleNotice?.let { Note(it, warning = true) }
    forecast.message?.let { Note(it, warning = forecast.isWarning) }
    forecast.rows.forEach { DetailRowView(it) }
    forecast.periodNote?.let { Note(it, warning = false) }
    forecast.updatedText?.let { Note(it, warning = false) }
    forecast.downloadedText?.let { Note(it, warning = false) }
    forecast.link?.let { LinkLine(it, openLink) }
}

/** The NWS hourly forecast for the next 24 hours, one row per hour. */
@Composable
private fun Next24Card(block: Next24Block, openLink: (String) -> Unit) {
    SectionCard(Next24ForecastText.TITLE) {
        block.savedNotice?.let { Note(it, warning = true) }
        block.message?.let { Note(it, warning = block.warning) }
        // The explanatory note is shown only when at least one hour follows.
        if (block.hours.isNotEmpty()) Note(Next24ForecastText.NOTE, warning = false)
        block.hours.forEach { hour ->
            val note = listOfNotNull(hour.summary, hour.wind, hour.chance).joinToString(" · ").ifEmpty { null }
            // Each hour becomes a row built from its time, its temperature and the joined note.
            DetailRowView(DetailRow(hour.time, hour.temperature, note))
        }
        block.updated?.let { Note(it, warning = false) }
        block.downloaded?.let { Note(it, warning = false) }
        block.link?.let { LinkLine(it, openLink) }
    }
}

@Composable
private fun StationInfoCard(model: StationDetailModel) {
    // Shows one row per entry of `stationRows`.
    SectionCard("Station") {
        model.stationRows.forEach { DetailRowView(it) }
    }
}

/** Placeholder card for a missing detail; shows a spinner while loading. */
@Composable
private fun EmptyDetail(reason: DetailEmptyReason, message: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The spinner appears only for LOADING. Every other reason shows just the message.
            if (reason == DetailEmptyReason.LOADING) {
                CircularProgressIndicator()
            }
            Text(message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
private fun CenteredSpinner() {
    // Fills the width and sits 48dp from the top, so it is centered horizontally, not vertically.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
    }
}

/** Card with a title row (optional trailing subtitle) above its content. */
@Composable
fun SectionCard(title: String, subtitle: String? = null, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                // With a weight of 1 and `fill = false`, the title is measured after the subtitle.
                // It wraps within the width left over and never stretches beyond its text.
                Text(title, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.titleMedium)
                if (subtitle != null) {
                    Text(
                        subtitle,
                        Modifier.padding(start = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Content goes inside the same column, so its children get the 10dp spacing below the
            // title row.
            content()
        }
    }
}

/** Label/value row; stacks the value under the label when both don't fit on one line. */
@Composable
fun DetailRowView(row: DetailRow) {
    // The label and value are each measured as single unconstrained lines, and 12dp is converted
    // to pixels. If their sum fits within `maxWidth`, one row is used; otherwise they stack. For
    // example, at density 3, a 180px label, a 120px value and a 36px gap total 336px, which fits a
    // 360px width. A 60px wider value would not fit, so the row would stack.
    val measurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.bodyLarge
    val valueStyle = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
    val gap = with(LocalDensity.current) { 12.dp.roundToPx() }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val fitsOnOneLine = measurer.measure(row.label, labelStyle).size.width +
            measurer.measure(row.value, valueStyle).size.width + gap <= constraints.maxWidth
        Column(modifier = Modifier.fillMaxWidth()) {
            if (fitsOnOneLine) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The 12dp end padding matches the gap added in the width check, so a row
                    // judged to fit keeps at least that space.
                    Text(row.label, Modifier.padding(end = 12.dp), style = labelStyle)
                    Text(row.value, textAlign = TextAlign.End, style = valueStyle)
                }
            } else {
                Text(row.label, style = labelStyle)
                // In the stacked layout, the value takes the full width, right-aligned under the
                // label.
                Text(row.value, Modifier.fillMaxWidth(), textAlign = TextAlign.End, style = valueStyle)
            }
            // The optional note sits right-aligned under either layout. It uses the warning color
            // when the row is flagged.
            row.note?.let { note ->
                Text(
                    note,
                    Modifier.align(Alignment.End),
                    color = if (row.isWarning) warningColor() else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
