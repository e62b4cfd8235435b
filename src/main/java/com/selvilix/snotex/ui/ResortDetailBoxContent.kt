/*
 * Renders the scrollable body of a resort detail screen inside a Box. Once the UI state holds a
 * model, it stacks a header, optional stats, the report, conditions, nearby stations, an optional
 * location and a safety footnote. When the state is marked missing it draws nothing, and otherwise
 * it shows a centred spinner. Click handlers are either passed in or built from the given context,
 * scope and view model.
 */
package com.selvilix.snotex.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.presentation.StationDetailSafety
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BoxScope.ResortDetailBoxContent(
    openLink: (String) -> Unit,
    context: Context,
    scope: CoroutineScope,
    onOpenStation: (stationId: String) -> Unit,
    viewModel: ResortDetailViewModel,
    onOpenDataSources: () -> Unit,
    ui: State<ResortDetailUi>,
    snackbar: SnackbarHostState,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The model is read from ui.value on each recomposition, so a new state value re-runs this
        // branch choice. A non-null model wins even when isMissing is also set.
        val model = ui.value.model
        when {
            model != null -> {
                ResortHeader(model = model)
                if (model.stats.isNotEmpty()) {
                    SectionCard(title = "Stats") {
                        ResortDetailStatsContent(model = model)
                    }
                }
                // Falls back to a snackbar when no dialer can handle the number.
                val onDial = remember(context, scope) {
                    { number: String ->
                        if (!openDialer(context, number)) {
                            // showSnackbar suspends until the snackbar is dismissed, so it is
                            // launched in the supplied scope rather than run inside the click
                            // callback.
                            scope.launch { snackbar.showSnackbar("No dialer available") }
                        }
                    }
                }
                ReportCard(report = model.report, onOpenSourceReport = openLink, onDial = onDial)
                ConditionsCard(model = model, onOpenBriefing = openLink)
                // The flag is inverted here because NearbyCard takes the readable sense as its
                // second argument.
                val savedReadable = !ui.value.savedStationsUnreadable
                val onAddNearby = ResortDetailAddStation(viewModel)
                NearbyCard(model.nearby, savedReadable, onOpenStation, onAddNearby)
                val coords = model.coordinates
                if (coords != null) SectionCard(title = "Location") { ResortDetailCoordinatesRow(coords) }
                // Keyed on openLink so the lambda keeps the same identity across recompositions
                // until openLink itself changes.
                val avalancheLink = remember(openLink) { { openLink(StationDetailSafety.AVALANCHE_CENTER.url) } }
                SafetyFootnote(onOpenDataSources = onOpenDataSources, onOpenAvalancheCenter = avalancheLink)
            }
            // This branch is reached only when the model is null, and it leaves the column empty
            // instead of showing the spinner.
            ui.value.isMissing -> {}
            else -> Column(
                modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { CircularProgressIndicator() }
        }
    }
}
