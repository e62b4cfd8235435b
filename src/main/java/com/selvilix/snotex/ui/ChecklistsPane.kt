/*
 * Renders the checklists screen as one lazy column: a hint, then, for each checklist, a title, an
 * optional empty placeholder, its item rows and an add row, followed by the auto-reset picker and
 * a reset button. State comes from the view model's ui flow plus its editing target and edit text,
 * and every user action is forwarded to view-model methods. Two saved flags drive the reset and
 * start-fresh confirmation dialogs. checklistRowIndex mirrors the column's row order so the pane
 * can scroll an edited item into view, and CommitEditingWhenClosed saves any open edit when the
 * pane leaves composition.
 */
package com.selvilix.snotex.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvilix.snotex.domain.ChecklistResetInterval
import com.selvilix.snotex.presentation.ChecklistItemModel
import com.selvilix.snotex.presentation.ChecklistModel
import com.selvilix.snotex.presentation.ChecklistsPresenter

/** Interactive checklists management. */
@Composable
fun ChecklistsPane(
    viewModel: ChecklistsViewModel,
    snackbar: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    // The flow is collected only while the lifecycle is at least STARTED, so updates pause while
    // the pane is in the background.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // rememberSaveable keeps both dialog flags across configuration changes, so an open
    // confirmation dialog is shown again after, for example, a rotation.
    var confirmReset by rememberSaveable { mutableStateOf(false) }
    var confirmFresh by rememberSaveable { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Keep an item being edited visible. We scroll only once the checklists have loaded, and only
    // if the target row is not already visible.
    val editing = viewModel.editing
    // Keying on hasLoaded as well as editing makes the effect run again when loading finishes. A
    // run before loading finds no row index, so it is this later run that does the scroll.
    LaunchedEffect(editing, ui.hasLoaded) {
        val target = editing ?: return@LaunchedEffect
        // This must match the key format given to items() below, or the visibility check never
        // matches and the list always jumps.
        val key = "item-${target.listId}-${target.itemId}"
        if (listState.layoutInfo.visibleItemsInfo.any { it.key == key }) return@LaunchedEffect
        // scrollToItem jumps without animation. A null index, from an unknown list or item, leaves
        // the scroll position alone.
        checklistRowIndex(ui.lists, target.listId, target.itemId)?.let { listState.scrollToItem(it) }
    }

    // Refresh whenever the pane is started again.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { viewModel.onShown() }
    CommitEditingWhenClosed(viewModel)

    val message = ui.message
    // A new message restarts this effect. showSnackbar suspends until the snackbar is dismissed or
    // times out, so dismissMessage runs only after that. If the message changes meanwhile, the old
    // coroutine is cancelled before it reaches dismissMessage.
    LaunchedEffect(message) {
        val current = ui.message
        if (current != null) {
            snackbar.showSnackbar(current)
            viewModel.dismissMessage()
        }
    }

    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxSize().imePadding(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Returning from the builder means only the single loading row is emitted, with no hint,
        // lists or settings.
        if (!ui.hasLoaded) {
            item(key = "loading") {
                Text(
                    "Loading checklists…",
                    modifier = Modifier.padding(vertical = 16.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            return@LazyColumn
        }

        // When the store could not be read, only the warning card is shown, so no list can be
        // viewed or edited.
        if (ui.unreadable) {
            item(key = "unreadable") {
                UnreadableChecklistsWarning { confirmFresh = true }
            }
            return@LazyColumn
        }

        item(key = "hint") {
            Text(
                ChecklistsPresenter.HINT,
                modifier = Modifier.padding(vertical = 8.dp, horizontal = 2.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The rows emitted in this loop, and the single hint row before it, must stay in the order
        // checklistRowIndex assumes, or scrolling to an edited item lands on the wrong row.
        for (list in ui.lists) {
            item(key = "title-${list.id}") { ListTitle(list) }
            if (list.items.isEmpty()) {
                item(key = "empty-${list.id}") {
                    Text(
                        "Nothing here — add one below",
                        modifier = Modifier.padding(start = 44.dp, bottom = 4.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            items(
                list.items,
                key = { item -> "item-${list.id}-${item.id}" },
            ) { item ->
                ItemRow(
                    model = item,
                    editing = viewModel.editing?.let {
                        // A null editing target gives null from let, and comparing with true turns
                        // that into false.
                        it.listId == list.id && it.itemId == item.id
                    } == true,
                    viewModel = viewModel,
                    onToggle = { viewModel.toggle(list.id, item.id) },
                    onRename = { viewModel.beginEditing(list.id, item.id, item.title) },
                )
            }
            item(key = "add-${list.id}") { AddItem(viewModel, list) }
        }

        // The setting row and the reset row come after all lists, so they never shift the indices
        // that checklistRowIndex computes.
        item(key = "auto-reset") { AutoResetSetting(ui.resetInterval, viewModel::setResetInterval) }

        item(key = "reset") {
            ResetItem { confirmReset = true }
        }
    }

    // Each confirm button calls the view model first and then clears the flag. Dismissing or
    // cancelling only clears it.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("Reset checklists?") },
            text = { Text("This restores the default checklists of every source and removes items you added.") },
            confirmButton = {
                TextButton(onClick = { viewModel.resetToDefaults(); confirmReset = false }) { Text("Reset") }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("Cancel") } },
        )
    }

    if (confirmFresh) {
        AlertDialog(
            onDismissRequest = { confirmFresh = false },
            title = { Text("Start with default checklists?") },
            text = {
                Text("Your saved checklists could not be read. SnoTex will keep the unreadable file aside, write a fresh default checklist file, and lose any custom entries from the checklist store.")
            },
            confirmButton = {
                TextButton(onClick = { viewModel.startFresh(); confirmFresh = false }) {
                    Text("Start fresh")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmFresh = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Returns the lazy-column index of an item, or null if the list or the item is not found. Example:
 * list A has items a1 and a2, and list B has b1. The hint is row 0 and A's title is row 1, so a1
 * and a2 are rows 2 and 3 and A's add row is 4. B's title is row 5, so b1 gives row 6.
 */
internal fun checklistRowIndex(
    lists: List<ChecklistModel>,
    listId: String,
    itemId: String,
): Int? {
    // Row 0 is the hint. Each list then contributes its title, an optional empty placeholder,
    // its item rows and its add row.
    var row = 1
    for (list in lists) {
        row++ // ListTitle.
        if (list.items.isEmpty()) row++ // placeholder
        if (list.id == listId) {
            val offset = list.items.indexOfFirst { it.id == itemId }
            return if (offset < 0) null else row + offset
        }
        // Skips the whole list: one row per item plus its add row.
        row += list.items.size + 1 // checklist rows plus add row
    }
    return null
}

@Composable
private fun ListTitle(list: ChecklistModel) {
    // The padding before background gives an outer margin outside the tinted rounded box. The
    // padding after it insets the text inside the box.
    Text(
        list.title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 4.dp)
            .background(
                MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                RoundedCornerShape(14.dp),
            )
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .semantics { heading() },
        style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
private fun ItemRow(
    model: ChecklistItemModel,
    editing: Boolean,
    viewModel: ChecklistsViewModel,
    onToggle: () -> Unit,
    onRename: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox is labelled with the item title, so accessibility services announce which
        // item it toggles.
        Checkbox(
            checked = model.isChecked,
            onCheckedChange = { onToggle() },
            modifier = Modifier.semantics { contentDescription = model.title },
        )
        // Only the row whose list and item ids match the view model's editing target shows the
        // text field. Every other row shows plain text.
        if (editing) {
            // The FocusRequester is remembered only while this row stays in editing mode. Leaving
            // editing mode drops it with the branch.
            val focus = remember { FocusRequester() }
            OutlinedTextField(
                value = viewModel.editText,
                onValueChange = viewModel::onEditTextChange,
                modifier = Modifier.weight(1f).focusRequester(focus),
                label = { Text("Item") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { viewModel.finishEditing(true) }),
            )
            // The Save button and the keyboard Done action both call finishEditing(true), while
            // Cancel passes false.
            IconButton(onClick = { viewModel.finishEditing(true) }) {
                Icon(Icons.Default.Check, contentDescription = "Save")
            }
            IconButton(onClick = { viewModel.finishEditing(false) }) {
                Icon(Icons.Default.Close, contentDescription = "Cancel")
            }
            // Focus the field as soon as editing starts.
            LaunchedEffect(Unit) { focus.requestFocus() }
        } else {
            // Tapping anywhere on the title and completion text starts a rename, and it is
            // announced as a button labelled Rename.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClickLabel = "Rename", role = Role.Button, onClick = onRename)
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(model.title, style = MaterialTheme.typography.bodyLarge)
                // The secondary line appears only when completedText is non-null.
                model.completedText?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
fun AutoResetSetting(current: ChecklistResetInterval, onChoose: (ChecklistResetInterval) -> Unit) {
    // Plain remember is used here, so the menu's open state resets to closed if the composable is
    // recreated.
    var open by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Checklist reset",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The Box anchors the DropdownMenu to the button, so the menu opens next to it.
                Box {
                    TextButton(
                        onClick = { open = true },
                        modifier = Modifier.semantics {
                            contentDescription = "Checklist reset: ${current.title}"
                        },
                    ) {
                        Text(current.title)
                    }
                    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                        // entries lists every interval in declaration order. A choice closes the
                        // menu and then reports the interval.
                        ChecklistResetInterval.entries.forEach { interval ->
                            DropdownMenuItem(
                                text = { Text(interval.title) },
                                onClick = {
                                    open = false
                                    onChoose(interval)
                                },
                            )
                        }
                    }
                }
            }
            Text(
                "Automatically unchecks completed checklist items after the selected interval. Checklist contents stay in place.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun UnreadableChecklistsWarning(onStartFresh: () -> Unit) {
    // The error-container colours set this card apart as an error. Its only action hands control
    // back to the pane, which opens the start-fresh dialog.
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Your checklists couldn't be read",
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "Nothing has been deleted, and your saved stations are not affected, but your checklists can't be shown or changed right now. You can start again from the default checklists; the file that couldn't be read is kept aside.",
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = onStartFresh) { Text("Start fresh") }
        }
    }
}

/** The row under a list that adds a custom item and opens it for naming. */
@Composable
private fun AddItem(viewModel: ChecklistsViewModel, list: ChecklistModel) {
    TextButton(onClick = { viewModel.addItem(list.id) }, modifier = Modifier.padding(start = 36.dp)) {
        Text(ChecklistsPresenter.ADD_ITEM)
    }
}

/** A click only asks for confirmation and leaves the checkboxes as they are. */
@Composable
private fun ResetItem(onReset: () -> Unit) {
    OutlinedButton(
        onClick = onReset,
        modifier = Modifier.padding(top = 8.dp),
        content = @Composable { Text("Reset All Checkboxes") }
    )
}

@Composable
private fun CommitEditingWhenClosed(viewModel: ChecklistsViewModel) {
    val context = LocalContext.current
    // Keyed on the view model, onDispose runs when the pane leaves composition or a different view
    // model is passed in.
    DisposableEffect(viewModel) {
        onDispose {
            // Keep the edit open while the activity is only being recreated for a configuration change.
            val activity = context.activity()
            // With no activity reachable from the context, the edit is also finished.
            if (activity == null || !activity.isChangingConfigurations) {
                viewModel.finishEditing(true)
            }
        }
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity. It returns null
 * if the chain ends at a context that is neither a wrapper nor an Activity.
 */
private fun Context.activity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
