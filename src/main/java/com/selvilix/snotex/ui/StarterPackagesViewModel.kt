package com.selvilix.snotex.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvilix.snotex.data.BatchAddResult
import com.selvilix.snotex.data.FeaturedGroup
import com.selvilix.snotex.data.SnowRepository
import com.selvilix.snotex.data.StarterResolution
import com.selvilix.snotex.data.StarterSelectionPlan
import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.presentation.StarterPackagesContent
import com.selvilix.snotex.util.AppLog
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs Add stations' "Start with packages": it lists the shipped
 * [FeaturedGroup]s, lets the user tick any mix, and adds every package's
 * stations in one save through [SnowRepository.addAll].
 *
 * The [StarterSelectionPlan] the user is shown and the plan Add saves are
 * computed the same way — both derive from the packages, the ticks, and the
 * saved list.
 *
 * The selection is saved-state-backed, so it survives process death; leaving
 * the operation releases selection, the enabled state, the outcome, and any
 * transient message.
 */
class StarterPackagesViewModel(
    private val repository: SnowRepository,
    private val packages: List<FeaturedGroup>,
    private val handle: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {

    /** The ids of the shipped packages. */
    private val knownIds = packages.map { it.id }.toHashSet()

    /** The ticked package ids, persisted under [CHOSEN_KEY]. */
    private val chosen: MutableStateFlow<Set<String>> = MutableStateFlow(
        handle.get<List<String>>(CHOSEN_KEY).orEmpty()
            .filter { it in knownIds }
            .toSet(),
    )

    /**
     * The in-flight save and its one-shot outcome, kept together so the add
     * tap disables and completes in one state change. Leaving the operation is
     * observed by [settle].
     */
    private val working = MutableStateFlow(Working())

    /**
     * True when the operation was left while the batch was in flight. The save
     * is not cancelled; the flag is applied by [settle] when the result
     * arrives, and the outcome is then discarded.
     */
    private var leftWhileAdding = false

    /**
     * Move a [block] over the operation state, unless the user left while the
     * batch was in flight; in that case the state is reset instead.
     */
    private fun settle(block: (Working) -> Working) {
        // When the operation was left mid-save, the result is dropped and the state returns to
        // defaults. The flag is cleared first, so the next save settles normally.
        if (leftWhileAdding) {
            leftWhileAdding = false
            working.value = Working()
            return
        }
        working.update(block)
    }

    /**
     * The ui holds the default StarterPackagesUi until the first combination of the three flows
     * arrives.
     */
    val ui: StateFlow<StarterPackagesUi> = combine(
        chosen,
        repository.state,
        working,
    ) { chosenIds, library, work ->
        // The same plan drives the line the user reads and the batch Add
        // saves.
        val savedIds = library.entries.mapTo(HashSet()) { it.station.id }
        val plan = StarterSelectionPlan.make(packages, chosenIds, savedIds)
        StarterPackagesUi(
            hasLoaded = library.hasLoaded,
            rows = packages.map { group ->
                StarterPackageRow(
                    id = group.id,
                    region = group.region,
                    description = group.description,
                    detail = StarterPackagesContent.rowDetail(group, savedIds),
                    selected = group.id in chosenIds,
                )
            },
            selectionLine = StarterPackagesContent.selectionLine(plan),
            addLabel = StarterPackagesContent.addLabel(plan),
            canAdd = library.hasLoaded &&
                // Not offered while saved stations are unreadable.
                !library.savedStationsUnreadable &&
                !plan.isEmpty &&
                !work.isAdding,
            isAdding = work.isAdding,
            savedUnreadable = library.savedStationsUnreadable,
            outcome = work.outcome,
            message = work.message,
            finished = work.finished,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), StarterPackagesUi())

    init {
        // Opening the operation loads the library if it isn't loaded yet.
        viewModelScope.launch { repository.loadIfNeeded() }
    }

    /** Toggle one package. Disabled while the batch is in flight. */
    fun toggle(packageId: String) {
        // Unknown ids are ignored, and ticks are frozen during a save, so the plan being saved
        // matches what the user sees.
        if (packageId !in knownIds || working.value.isAdding) return
        chosen.update { if (packageId in it) it - packageId else it + packageId }
        // The ticks are stored as an ArrayList because the saved-state bundle cannot hold a Set.
        // On restore, ids no longer shipped are filtered out.
        handle[CHOSEN_KEY] = ArrayList(chosen.value)
        // A fresh choice makes any previous outcome stale.
        working.update { it.copy(outcome = null, message = null) }
    }

    /** Add the stations the current selection describes — one save. */
    fun add() {
        // The plan is rebuilt from current values rather than read from ui, because ui stops
        // updating without subscribers and may still hold its default. The guard mirrors canAdd.
        val work = working.value
        if (work.isAdding) return
        val library = repository.state.value
        val savedIds = library.entries.mapTo(HashSet()) { it.station.id }
        val plan = StarterSelectionPlan.make(packages, chosen.value, savedIds)
        if (!library.hasLoaded || library.savedStationsUnreadable || plan.isEmpty) return

        // isAdding is set before the coroutine starts, so a second tap returns at the check above
        // instead of starting a second batch.
        working.update { it.copy(isAdding = true, outcome = null, message = null) }
        viewModelScope.launch {
            try {
                // The shipped list supplies the metadata; a catalog that is
                // not available right now does not block saving.
                val catalog = catalogOrNull()
                val resolution = StarterResolution.resolve(plan.toAdd, catalog)
                when (val added = repository.addAll(resolution.stations)) {
                    is BatchAddResult.Added -> finishAdd(added, resolution)
                    BatchAddResult.SavedStationsUnreadable -> settle {
                        it.copy(
                            isAdding = false,
                            message = "Your saved stations couldn't be read, so packages can't be " +
                                "added right now. Nothing has been changed. Adding a single " +
                                "station from Add stations starts a new list and keeps the " +
                                "unreadable file aside.",
                        )
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so leaving the view model's scope still stops the
                // coroutine.
                throw e
            } catch (e: IOException) {
                // A disk failure is reported rather than thrown into the scope.
                AppLog.e("StarterPackages", "Could not save the chosen packages' stations", e)
                // Only failures from resolving or saving reach here. Catalog failures are already
                // absorbed by catalogOrNull.
                settle { it.copy(isAdding = false, message = "Couldn't save the stations. Nothing was changed.") }
            }
        }
    }

    /** The shipped station list, or null when it is not available right now. */
    private suspend fun catalogOrNull(): List<Station>? = try {
        repository.catalog().stations
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Rethrown before the broad catch below, which would otherwise swallow the scope's
        // cancellation.
        throw e
    } catch (e: Exception) {
        // A catalog failure must not become an add failure.
        AppLog.w(
            "StarterPackages",
            "The station list is not available; adding the chosen stations by name",
            e,
        )
        null
    }

    private fun finishAdd(added: BatchAddResult.Added, resolution: StarterResolution) {
        // Only stations that were actually added count as placeholders. For example, 5 added, 2 of
        // them placeholder ids, gives Outcome(5, 2, names not in the catalog).
        val placeholders = added.added.count { it.id in resolution.placeholderIds }
        val outcome = StarterPackagesContent.Outcome(
            added.added.size,
            placeholders,
            resolution.notInCatalog.map { it.name },
        )
        // The ticks are cleared before settle, so they are released even when the result is about
        // to be discarded.
        chosen.value = emptySet()
        handle[CHOSEN_KEY] = ArrayList<String>()
        settle {
            // A clean addition leaves through the finished signal; anything
            // the user has to read stays in view.
            if (outcome.isPlain && added.added.isNotEmpty()) {
                // The screen closes only when something was added and there is nothing to read. An
                // empty addition shows its lines instead.
                it.copy(isAdding = false, finished = true)
            } else {
                it.copy(isAdding = false, outcome = StarterPackagesContent.outcomeLines(outcome))
            }
        }
    }

    /** The screen has left; nothing is pending there any more. */
    fun consumeFinished() = working.update { it.copy(finished = false) }

    /**
     * Release everything the operation held: the ticks, the outcome, and any
     * transient message.
     *
     * A batch that is in flight is not cancelled; its result is discarded
     * when it arrives (see [leftWhileAdding]).
     */
    fun reset() {
        chosen.value = emptySet()
        handle[CHOSEN_KEY] = ArrayList<String>()
        // The in-flight state is kept on purpose: isAdding stays true, so toggle and add keep
        // refusing until the pending result arrives and settle resets everything.
        if (working.value.isAdding) {
            leftWhileAdding = true
            return
        }
        working.value = Working()
    }

    /**
     * The pending operation state, replaced wholesale. The one-shot
     * [StarterPackagesUi.finished] signal is cleared by [consumeFinished].
     */
    private data class Working(
        val isAdding: Boolean = false,
        val outcome: List<String>? = null,
        val message: String? = null,
        val finished: Boolean = false,
    )

    /**
     * STOP_TIMEOUT_MS keeps the ui flow collecting for 5 seconds after the last subscriber leaves,
     * so a brief gap does not restart it.
     */
    private companion object {
        const val CHOSEN_KEY = "chosen-packages"
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
