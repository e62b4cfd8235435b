/*
 * Fixed text for the station forecast card; UPDATED and DOWNLOADED are placed in front of times
 * formatted by StationForecastPresenter.stamp.
 */
package com.selvilix.snotex.presentation

object StationForecastText {
    const val TITLE = "This Hour's Forecast (NWS)"
    const val UPDATED = "Forecast updated"
    const val DOWNLOADED = "Last downloaded"
    const val NO_COORDINATES = "This station has no usable position, so SnoTeX can't look up a forecast for it."
}
