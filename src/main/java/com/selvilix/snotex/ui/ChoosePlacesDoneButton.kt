/*
 * Renders a text button labelled Done that runs the given callback when tapped.
 */
package com.selvilix.snotex.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun ChoosePlacesDoneButton(onDone: () -> Unit) {
    TextButton(onClick = onDone) { Text("Done") }
}
