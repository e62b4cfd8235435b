/*
 * Holds the fixed English wording for the seven-day block and builders for the failure messages.
 * Each builder embeds the RefreshFailure text from MissingDataText.cardFailure. `failed` and
 * `outdated` differ by whether a saved forecast was still on hand.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.RefreshFailure

/** User-facing words for the NWS seven-day outlook. */
object SevenDayForecastText {

    const val TITLE = "Seven-Day Weather Forecast (NWS)"

    const val NOTE =
        "National Weather Service forecast for this station's location. Not a SNOTEL measurement, snowfall " +
            "forecast or avalanche forecast. Amounts in NWS's own wording are NWS's."

    const val NO_DETAIL = "No detailed forecast provided."
    const val NO_UPDATE_TIME = "NWS update time not provided."
    /**
     * Shown in place of a temperature when NWS gives none.
     */
    const val NO_VALUE = "—"
    const val UNLABELLED_SPOKEN = "Unlabelled period"

    const val LOADING = "Loading the seven-day forecast…"

    const val NO_COORDINATES =
        "This station has no usable position, so SnoTeX can't look up a forecast for it."

    const val NOT_COVERED = "The National Weather Service doesn't provide a forecast for this location."
    const val NOTHING_LEFT =
        "The saved seven-day forecast has no period left to show. Pull down to try again."

    /**
     * The caller's text is used as given, e.g. "60%" gives "60% chance of precip.".
     */
    fun chanceOfPrecip(chance: String): String = "$chance chance of precip."

    /**
     * The presenter uses this when there is no saved document at all.
     */
    fun failed(failure: RefreshFailure): String =
        "The seven-day NWS forecast couldn't be loaded (${MissingDataText.cardFailure(failure)}). " +
            "Pull down to try again."

    /**
     * The presenter uses this when a saved document exists but none of its periods remain at the
     * current time.
     */
    fun outdated(failure: RefreshFailure): String =
        "The saved seven-day forecast has no period left to show, and a new one couldn't be " +
            "loaded (${MissingDataText.cardFailure(failure)}). Pull down to try again."
}
