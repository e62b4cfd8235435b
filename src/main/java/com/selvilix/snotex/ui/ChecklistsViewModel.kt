package com.selvilix.snotex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.selvilix.snotex.data.ChecklistsRepository
import com.selvilix.snotex.data.local.ChecklistResetPreference
import com.selvilix.snotex.domain.ChecklistResetInterval
import com.selvilix.snotex.presentation.ChecklistEditOutcome
import com.selvilix.snotex.presentation.ChecklistsPresenter
import com.selvilix.snotex.util.AppLog

import java.io.IOException
import java.time.Clock
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The checklists screen's logic: the lists, inline editing of item names and the reset setting.
 * It loads on creation; every repository write goes through [write] under one lock, and the
 * screen draws whatever state the repository reports.
 */
class ChecklistsViewModel(
    private val repository: ChecklistsRepository,
    private val resetPreference: ChecklistResetPreference,
    private val clock: Clock,
    private val locale: () -> Locale = { Locale.getDefault() },
) : ViewModel() {

  /** A save failure to tell the user about, or `null`. */
  private val message = MutableStateFlow<String?>(null)

  /** Serialises repository writes so each one runs only after the previous one has finished. */
  private val edits = Mutex()

  /** The item whose name is being edited inline, or `null` when no edit is open. */
  var editing: ChecklistEditing? by mutableStateOf(null)
    private set

  /** The edit field's text and selection. */
  var editText: TextFieldValue by mutableStateOf(TextFieldValue())
    private set

  /** Emits once a minute so the formatted elapsed times are refreshed. */
  private val minuteTick: Flow<Unit> =
      flow {
        while (true) {
          // Emitting before the first delay matters: combine emits nothing until every source has
          // emitted once.
          emit(Unit)
          delay(MINUTE_MS)
        }
      }

  val ui: StateFlow<ChecklistsUi> =
      combine(repository.state, resetPreference.state, message, minuteTick) {
              state,
              resetInterval,
              error,
              _ ->
            // Not ready until both the checklists and the reset setting have loaded.
            val ready = state.hasLoaded && resetInterval != null
            ChecklistsUi(
                ready,
                state.unreadable,
                // Formatted with the current time, so each minute tick refreshes the durations.
                ChecklistsPresenter.models(
                    state.checklists,
                    clock.instant(),
                    clock.zone,
                    locale(),
                ),
                // Falls back to the default interval until the setting has loaded.
                resetInterval ?: ChecklistResetInterval.DEFAULT,
                error,
            )
          }
          .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), ChecklistsUi())

  init {
    viewModelScope.launch { ensureLoaded() }
  }

  /** Loads the checklists if needed, then returns the stored reset interval. */
  private suspend fun ensureLoaded(): ChecklistResetInterval {
    repository.loadIfNeeded()
    return resetPreference.load()
  }

  /** Applies the automatic reset whenever the screen is shown. */
  fun onShown() {
    write("apply the checklist reset") {
      // Runs under the write lock after loading has finished, so the reset uses the stored
      // interval and not the default.
      repository.applyAutoReset(ensureLoaded())
    }
  }

  fun toggle(listId: String, itemId: String) {
    commitEditing()
    write("save a check mark") { repository.toggle(listId, itemId) }
  }

  /** Opens the inline editor on an existing item, after settling any edit already open. */
  fun beginEditing(listId: String, itemId: String, currentTitle: String) {
    commitEditing()
    open(ChecklistEditing(listId, itemId, isNewItem = false), currentTitle)
  }

  fun onEditTextChange(value: TextFieldValue) {
    editText = value
  }

  fun addItem(listId: String) {
    commitEditing()
    write("add a checklist item") {
      // A null id means no item was added, so no editor is opened.
      val added = repository.addItem(listId) ?: return@write
      // An edit may have been opened while this write waited for the lock. Settling it launches
      // another write that waits on this lock, so it runs after this one instead of deadlocking.
      commitEditing()
      open(ChecklistEditing(listId, added, isNewItem = true), "Custom Item")
    }
  }

  /**
   * Closes the inline editor. Whether the typed text renames the item, removes it or leaves it
   * as it was is decided by [ChecklistEditOutcome]; the save runs under the write lock.
   */
  fun finishEditing(commit: Boolean) {
    val target = editing ?: return
    // Read before the field is cleared two lines below, or the empty text would be saved.
    val committed = editText.text
    // Cleared before the save is queued, so a second call (for example from commitEditing) returns
    // early and the edit is saved only once.
    editing = null
    editText = TextFieldValue()
    write("save the item's name") {
      when (val outcome = ChecklistEditOutcome.of(target.isNewItem, committed, commit)) {
        is ChecklistEditOutcome.Rename ->
            repository.rename(target.listId, target.itemId, outcome.title)
        ChecklistEditOutcome.Remove -> repository.removeItem(target.listId, target.itemId)
        ChecklistEditOutcome.KeepAsItWas -> Unit
      }
    }
  }

  /** Settle whatever edit is open. */
  private fun commitEditing() = finishEditing(commit = true)

  /**
   * Open the field on a title. A new item's title starts fully selected; otherwise the cursor is
   * placed at the end.
   */
  private fun open(target: ChecklistEditing, title: String) {
    editing = target
    // Selecting the whole placeholder lets the first keystroke replace it. For example, "Custom
    // Item" gives TextRange(0, 11).
    editText = TextFieldValue(title, if (target.isNewItem) TextRange(0, title.length) else TextRange(title.length))
  }

  /**
   * Drop any edit the user has open, then replace the checklists with the built-in defaults. The
   * open edit is dropped rather than committed, as its item may no longer exist afterwards.
   */
  fun resetToDefaults() {
    // Cleared directly instead of through finishEditing, so the open edit is never saved.
    editing = null
    editText = TextFieldValue()
    write("reset the checklists") { repository.resetToDefaults() }
  }

  /**
   * Drops any open edit like [resetToDefaults], then replaces the checklists with an empty set,
   * keeping the current reset setting.
   */
  fun startFresh() {
    editing = null
    editText = TextFieldValue()
    write("start new checklists") { repository.startFresh() }
  }

  /**
   * Saves the new reset interval and then applies it, both under the write lock. If the save
   * fails, nothing is applied and the user is told.
   */
  fun setResetInterval(choice: ChecklistResetInterval) = write("save the checklist reset") {
    // Apply only a saved choice, so the applied interval always matches the stored one.
    if (!resetPreference.save(choice)) {
      message.value = SETTING_FAILED
      return@write
    }
    repository.applyAutoReset(choice)
  }

  fun dismissMessage() {
    message.value = null
  }

  /**
   * Run one repository write in the viewModelScope under the write lock. An I/O failure is logged
   * and reported to the user instead of crashing the app.
   */
  private fun write(what: String, action: suspend () -> Unit) {
    // Each call launches its own coroutine, and the lock makes writes run one at a time in
    // lock-acquisition order. Only IOException is reported; any other failure is not caught here.
    viewModelScope.launch {
      edits.withLock {
        try {
          action()
        } catch (e: CancellationException) {
          throw e // Coroutine cancellation
        } catch (e: IOException) {
          AppLog.e(TAG, "Could not $what", e)
          message.value = SAVE_FAILED
        }
      }
    }
  }

  private companion object {
    const val TAG = "Checklists"
    const val SAVE_FAILED = "Couldn't save your checklists. Nothing was changed."
    const val SETTING_FAILED = "Couldn't save the checklist reset setting. Nothing was changed."
    const val MINUTE_MS = 60_000L
    const val STOP_TIMEOUT_MS = 5_000L
  }
}
