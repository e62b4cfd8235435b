package com.selvilix.snotex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvilix.snotex.domain.FreshnessTone
import com.selvilix.snotex.presentation.NearbyBlock
import com.selvilix.snotex.presentation.ResortDetailModel
import com.selvilix.snotex.presentation.ResortReportModel
import com.selvilix.snotex.presentation.ResortText

/** Resort detail: header, stats, official report, conditions, nearby stations and location. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResortDetailScreen(
    model: ResortDetailViewModel,
    onBack: () -> Unit,
    onOpenStation: (String) -> Unit,
    onOpenDataSources: () -> Unit,
) {
    val ui = model.ui.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val openLink = rememberLinkOpener(snackbar)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    LifecycleEventEffect(Lifecycle.Event.ON_START) { model.refreshIfDue() }
    LaunchedEffect(ui.value.isMissing) {
        if (ui.value.isMissing) onBack()
    }
    // Each message is shown once, then cleared.
    val message = ui.value.message
    LaunchedEffect(message) {
        if (message != null) {
            snackbar.showSnackbar(message)
            model.dismissMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Resort") }, navigationIcon = { ResortDetailBackButton(onBack) })
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = ui.value.isRefreshing,
            onRefresh = ResortDetailPullToRefresh(model),
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            ResortDetailBoxContent(openLink, context, scope, onOpenStation, model, onOpenDataSources, ui, snackbar)
        }
    }
}

/** Resort name with its location, if any. */
@Composable
internal fun ResortHeader(model: ResortDetailModel) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(model.name, style = MaterialTheme.typography.headlineSmall)
        model.location?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Where the resort publishes its conditions: report and website links and its phone number. */
@Composable
internal fun ReportCard(report: ResortReportModel, onOpenSourceReport: (String) -> Unit, onDial: (String) -> Unit) {
    SectionCard("Official Report") {
        Text(report.headline, style = MaterialTheme.typography.bodyLarge)
        Note(report.detail, warning = false)
        report.report?.let { LinkLine(it, onOpenSourceReport) }
        report.website?.let { LinkLine(it, onOpenSourceReport) }
        report.phone?.let { phone ->
            LinkRow(ResortText.PHONE, phone.display, "↗", "Call ${phone.display}") { onDial(phone.dialable) }
        }
    }
}

/** The nearest SNOTEL station's snow, then this hour's NWS forecast with its page link. */
@Composable
internal fun ConditionsCard(model: ResortDetailModel, onOpenBriefing: (String) -> Unit) {
    SectionCard("Conditions") {
        val snow = model.snow
        snow.message?.let { Note(it, warning = snow.isWarning) }
        snow.rows.forEach { DetailRowView(it) }
        snow.freshness?.let { Note(it.text, warning = it.tone == FreshnessTone.WARNING) }
        HorizontalDivider()
        ForecastLines(model.forecast, onOpenBriefing)
        Note(model.provenance, warning = false)
    }
}

/** Nearby SNOTEL stations: a saved one opens its detail, another can be added to the Dashboard. */
@Composable
internal fun NearbyCard(
    nearby: NearbyBlock,
    savedReadable: Boolean,
    onOpenStation: (String) -> Unit,
    onAdd: (String) -> Unit,
) {
    SectionCard("Nearby SNOTEL Stations") {
        Note(ResortText.NEARBY_EXPLANATION, warning = false)
        nearby.message?.let { Note(it, warning = nearby.isWarning) }
        if (!savedReadable) Note(ResortText.SAVED_STATIONS_UNREADABLE, warning = true)
        nearby.rows.forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (row.isSaved) Modifier.clickable { onOpenStation(row.stationId) } else Modifier)
                    .semantics(mergeDescendants = true) { contentDescription = row.spokenLabel }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(row.name, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "${row.depth} · ${row.distance}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    row.depthNote?.let { Note(it, warning = row.noteIsWarning) }
                }
                if (row.isSaved) {
                    Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else if (savedReadable) {
                    TextButton(onClick = { onAdd(row.stationId) }) { Text("Add") }
                }
            }
        }
    }
}
