package com.selvilix.snotex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvilix.snotex.data.AddResortToGroupResult
import com.selvilix.snotex.data.GroupsState
import com.selvilix.snotex.data.ResortAdd
import com.selvilix.snotex.data.ResortsRepository
import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.ResortSearch
import com.selvilix.snotex.util.AppLog
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State holder for the Add a Resort screen.
 *
 * Browse state: [query] and [stateFilter] are the inputs to [ResortSearch.filter], and
 * [ui]'s `resorts` is the filtered catalog.
 *
 * Add state: tapping a row [add]s that resort through the [ResortsRepository], whose
 * state flow provides the saved resort ids. Every outcome is surfaced as an explicit
 * [AddResortUi.message] (snackbar).
 *
 * Group-target mode: when constructed with an [AddResortToGroup] target, the screen adds
 * the tapped resort **to that group** instead of being a plain Dashboard add. [ui]'s
 * `groupName` names the target group, and `groupGone` reports when the group
 * no longer exists.
 */
class AddResortViewModel(
    private val repository: ResortsRepository,
    private val catalog: List<Resort>,
    /**
     * When non-null the screen is in group-target mode: adding a resort adds it to that
     * group through the target's adder. Null is the plain "add to Dashboard" flow.
     */
    private val groupTarget: AddResortToGroup? = null,
    private val verifyRemoval: suspend (ComparePlace) -> Boolean = { false },
) : ViewModel() {
    /** The user's typed filter text. Driven by typing in the search box. */
    var queryText by mutableStateOf("")
        private set

    /** The same filter text as a flow, so [ui] re-derives when it changes. */
    private val query = MutableStateFlow("")

    /** The user's state-filter chip, or null for "All states". */
    private val stateFilter = MutableStateFlow<String?>(null)

    /** Transient add/remove progress, pending removal and one-shot message for the snackbar. */
    private val operation = MutableStateFlow(AddResortOperation())

    /**
     * The user's saved-group membership. Group-target mode uses the target's own groups
     * state; the plain Dashboard flow uses a fixed loaded state.
     */
    private val groupsSource: Flow<GroupsState> =
        groupTarget?.groups?.state ?: flowOf(GroupsState(hasLoaded = true))

    /** State codes from the catalog, for the filter chips. */
    private val states = ResortSearch.states(catalog)

    /**
     * The whole screen as one reactive stream: the current search text, the current state
     * filter, the saved-resorts state, the groups state and transient operation state
     * combined into [AddResortUi] whenever any input emits.
     */
    val ui: StateFlow<AddResortUi> = combine(
        query, stateFilter, repository.state, groupsSource, operation,
    ) { query, state, resortsState, groups, op ->
        val group = groupTarget?.let { groups.data.group(it.groupId) }
        // group is null both outside group-target mode and when the target id isn't in the loaded
        // groups.
        AddResortUi(
            query = query,
            stateFilter = state,
            states = states,
            resorts = ResortSearch.filter(catalog, query, state),
            savedIds = resortsState.resorts.mapTo(HashSet()) { it.id },
            unreadable = resortsState.unreadable,
            forGroup = groupTarget != null,
            groupName = group?.name,
            inGroupIds =
                groupTarget?.let { groups.data.placeIdsIn(it.groupId, PlaceType.RESORT).toSet() }
                    ?: emptySet(),
            // The target group is gone only once groups have loaded readably and it isn't found.
            groupGone = groupTarget != null && groups.hasLoaded && !groups.unreadable && group == null,
            groupsUnavailable = groupTarget != null && groups.unreadable,
            isAdding = op.isAdding,
            message = op.message,
            pendingRemoval = op.pendingRemoval,
            isRemoving = op.isRemoving,
        )
    }.stateIn(
        scope = viewModelScope,
        // Stop upstream collection 5 seconds after the last subscriber leaves.
        started = SharingStarted.WhileSubscribed(stopTimeoutMillis = 5_000),
        // Ready state for first frame: full catalog visible.
        initialValue = AddResortUi(
            states = states,
            resorts = ResortSearch.filter(catalog, query = "", stateFilter = null),
        ),
    )

    init {
        // Load the user's saved resorts (no-op if already loaded).
        viewModelScope.launch {
            // The groups load starts only after this call returns, so the two loads run one after
            // another.
            repository.loadIfNeeded()
            // Group targets also load their groups (no-op when already loaded).
            groupTarget?.groups?.loadIfNeeded()
        }
    }

    /** Sets the free-text filter as the user types. */
    fun onQueryChange(text: String) {
        // Both are updated: queryText feeds the text field directly, while the flow makes ui
        // re-derive the results.
        queryText = text
        query.value = text
    }

    /** Selects (or clears, with null) the state-filter chip. */
    fun onStateFilter(state: String?) {
        stateFilter.value = state
    }

    /** Clears the search text, the state filter and any pending removal. */
    fun resetSearch() {
        onQueryChange("")
        stateFilter.value = null
        // A pending removal is dropped here as well, because while it stays set, add is refused.
        operation.update { it.copy(pendingRemoval = null) }
    }

    /**
     * Adds a resort. Without a group target it adds it to the Dashboard; with one it adds
     * the resort **to the target group**. Each outcome is surfaced as an explicit message.
     */
    fun add(resort: Resort) {
        // Adding is refused while an add or removal is running or a removal confirmation is open,
        // so repeated taps can't start overlapping writes.
        if (operation.value.isAdding || operation.value.isRemoving ||
            operation.value.pendingRemoval != null
        ) return
        // isAdding is set before the coroutine launches, so a second tap that arrives before it
        // starts is already refused by the check above.
        operation.update { it.copy(isAdding = true) }
        viewModelScope.launch {
            try {
                groupTarget?.let { target ->
                    addToGroup(target, resort)
                    // Group-target mode never falls through to the Dashboard add; the finally
                    // block still runs and clears isAdding.
                    return@launch
                }
                // Map each repository outcome to an explicit message.
                val text = try {
                    when (repository.add(resort)) {
                        ResortAdd.Added -> "${resort.name} added to your Dashboard."
                        ResortAdd.AlreadySaved -> "${resort.name} is already on your Dashboard."
                        ResortAdd.Unavailable ->
                            "Your saved resorts couldn't be read, so nothing was added."
                    }
                } catch (cause: IOException) {
                    // A filesystem failure is reported as a failed add, not a crash.
                    AppLog.e("Resorts", "Could not save a resort", cause)
                    "Couldn't add ${resort.name}. Nothing was changed."
                }
                showMessage(text)
            } finally {
                // This runs on every exit path, including cancellation and exceptions other than
                // IOException, so the screen can't stay stuck in the adding state.
                operation.update { it.copy(isAdding = false) }
            }
        }
    }

    /** Opens the removal confirmation for a saved resort. */
    fun requestRemoval(resort: Resort) {
        // Removal is unavailable in group-target mode and while any other operation or
        // confirmation is in progress.
        if (groupTarget != null || operation.value.isAdding || operation.value.isRemoving ||
            operation.value.pendingRemoval != null
        ) return
        // Only a resort that is currently saved can be removed; an unsaved row silently opens no
        // confirmation.
        val saved = repository.state.value.resorts.firstOrNull { it.id == resort.id } ?: return
        operation.update { it.copy(pendingRemoval = PendingPlaceRemoval(saved.id, saved.name)) }
    }

    /** Cancels the confirmation without changing any user data. */
    fun cancelRemoval() {
        operation.update { it.copy(pendingRemoval = null) }
    }

    /** Removes the confirmed resort through the repository, then checks its references were cleared. */
    fun confirmRemoval() {
        val target = operation.value.pendingRemoval ?: return
        if (groupTarget != null || operation.value.isRemoving || operation.value.isAdding) return
        // Clearing the confirmation and setting isRemoving in one update closes the dialog and
        // makes a repeated confirm return early at the checks above.
        operation.update { it.copy(pendingRemoval = null, isRemoving = true) }
        viewModelScope.launch {
            try {
                val removed = repository.remove(target.id)
                // A false result from remove is reported as a message, not thrown, so only
                // IOException reaches the catch below.
                if (!removed) {
                    showMessage(
                        "${target.name} could not be removed; it may no longer be " +
                            "saved or saved resorts may be unavailable.",
                    )
                } else {
                    // Reference clearing is checked only after a successful remove. The default
                    // verifier always returns false, so without one the message says the
                    // references couldn't be confirmed.
                    val cleared = verifyRemoval(ComparePlace(PlaceType.RESORT, target.id))
                    showMessage(
                        if (!cleared) {
                            "${target.name} removed from your Dashboard. Could not confirm that " +
                                "all group/Compare references were cleared."
                        } else {
                            "${target.name} removed from your Dashboard."
                        },
                    )
                }
            } catch (cause: IOException) {
                AppLog.e("Resorts", "Could not remove a resort", cause)
                showMessage("Couldn't remove ${target.name}. Nothing was changed.")
            } finally {
                operation.update { it.copy(isRemoving = false) }
            }
        }
    }

    /** Group-target add: adds the resort to the target group and reports any failure. */
    private suspend fun addToGroup(target: AddResortToGroup, resort: Resort) {
        val outcome = target.adder.add(resort, target.groupId)
        val text = when (outcome) {
            is AddResortToGroupResult.Added, AddResortToGroupResult.AlreadyInGroup -> null
            AddResortToGroupResult.SaveFailed ->
                "Couldn't save ${resort.name}. Nothing was changed."
            AddResortToGroupResult.ResortsUnavailable ->
                "Your saved resorts couldn't be read, so nothing was added."
            AddResortToGroupResult.GroupsUnavailable ->
                "Your groups can't be changed right now."
            AddResortToGroupResult.GroupGone ->
                "That group no longer exists."
            AddResortToGroupResult.SavedButNotGrouped ->
                "${resort.name} was saved to your Dashboard but could not be added to " +
                    "${target.groups.state.value.data.group(target.groupId)?.name ?: "the group"}. Tap Add to try again."
        }
        showMessage(text)
    }

    private fun showMessage(message: String?) {
        // Only one message is held at a time; a new outcome replaces any message that hasn't been
        // dismissed yet.
        operation.update { it.copy(message = message) }
    }

    /** Clears the one-shot message (e.g. after the snackbar is consumed). */
    fun dismissMessage() {
        showMessage(null)
    }

}
