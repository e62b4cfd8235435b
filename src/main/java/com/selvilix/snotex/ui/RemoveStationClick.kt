/*
 * No-argument callback that requests removal of its bound station from the view model.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.domain.Station

internal class RemoveStationClick(
  private val viewModel: AddStationViewModel,
  private val station: Station,
) : () -> Unit {

  override fun invoke() {
    viewModel.requestRemoval(station)
  }
}
