/*
 * Confirmation dialog for removing a place; it only reports the user's choice through onConfirm or
 * onCancel and performs no removal itself.
 */
package com.selvilix.snotex.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun RemovePlaceDialog(
    place: PendingPlaceRemoval,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside or pressing back goes to onDismissRequest, so it counts as Cancel, not
    // Remove.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Remove") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
        title = { Text("Remove place?") },
        text = {
            Text(
                "Remove ${place.name} from your Dashboard? Its group and Compare references " +
                    "will also be cleared where possible.",
            )
        },
    )
}
