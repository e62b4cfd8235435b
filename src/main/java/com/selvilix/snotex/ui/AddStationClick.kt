/*
 * No-argument callback that adds its bound station through the view model when invoked.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.domain.Station

internal class AddStationClick(
  private val viewModel: AddStationViewModel,
  private val station: Station,
) : () -> Unit {

  override fun invoke() {
    viewModel.add(station)
  }
}
