/*
 * Wraps the coordinates string in a detail row labelled Coordinates and renders it.
 */
package com.selvilix.snotex.ui

import androidx.compose.runtime.Composable

import com.selvilix.snotex.presentation.DetailRow

@Composable
internal fun ResortDetailCoordinatesRow(coordinates: String) {
    DetailRowView(DetailRow("Coordinates", coordinates))
}
