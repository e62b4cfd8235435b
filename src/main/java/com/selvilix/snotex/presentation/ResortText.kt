package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.RefreshFailure

/**
 * Every user-facing string on the Resort Detail screen.
 */
object ResortText {
    /**
     * Names the snow source as a nearby station, so its figures are not read as the resort's own
     * measurement.
     */
    const val PROVENANCE =
        "Weather is from the National Weather Service. Snow figures are from a nearby SNOTEL station that reports " +
            "snow depth — not the resort's own measurement."

    /**
     * A bare host name, without a scheme.
     */
    const val NWS_SITE = "weather.gov"

    const val SAVED_OFFLINE_SUFFIX = "saved (offline)"

    const val SAVED_STATIONS_UNREADABLE =
        "Your saved stations couldn't be read, so none can be added here. The Dashboard explains what to do."

    const val REPORT_HEADLINE = "SnoTeX doesn't show resort-reported snow figures."

    /**
     * Fits only when an official report link exists; otherwise REPORT_DETAIL_NO_LINK points to the
     * website.
     */
    const val REPORT_DETAIL_WITH_LINK =
        "The resort publishes its current conditions. Open its official report for the latest."

    const val REPORT_DETAIL_NO_LINK = "Visit the resort's website for current conditions."

    const val OPEN_REPORT = "Open Official Report"

    const val WEBSITE = "Website"

    const val PHONE = "Phone"

    /**
     * One message covers both the forecast and nearby stations, since both need coordinates.
     */
    const val NO_COORDINATES =
        "This resort doesn't have coordinates, so SnoTeX can't get its forecast or find nearby stations."

    const val LOADING_FORECAST = "Loading the NWS forecast…"

    const val FORECAST_PREFIX = "NWS forecast"

    const val OPEN_NWS_FORECAST = "Open NWS forecast"

    /**
     * Carries no failure reason, unlike forecastOutdated, which names why the reload failed.
     */
    const val NO_CURRENT_HOUR =
        "The NWS forecast SnoTeX has does not cover the current hour. Pull down to try again."

    /**
     * The hour is covered but holds no values, which differs from NO_CURRENT_HOUR.
     */
    const val NO_FORECAST_VALUES = "The NWS forecast gives no values for this hour."

    /** The SNOTEL station list couldn't be loaded; names the underlying failure. */
    fun catalogUnavailable(failure: RefreshFailure): String =
        "The SNOTEL station list couldn't be loaded (${MissingDataText.cardFailure(failure)}). Pull down to try again."

    /** The saved forecast has no hour for now and a new one couldn't be loaded. */
    fun forecastOutdated(failure: RefreshFailure): String =
        "The saved NWS forecast has no hour for now, and a new one couldn't be loaded " +
            "(${MissingDataText.cardFailure(failure)}). Pull down to try again."

    /** The NWS forecast couldn't be loaded; names the underlying failure. */
    fun forecastFailed(failure: RefreshFailure): String =
        "The NWS forecast couldn't be loaded (${MissingDataText.cardFailure(failure)}). Pull down to try again."

    /** Explains that every nearby site measures snow at its own location. */
    const val NEARBY_EXPLANATION =
        "SNOTEL stations that report snow depth, nearest first. Each measures snow at its own site, not at the resort."

    /** Nearby sites couldn't be checked, so they are unknown rather than absent. */
    const val NEARBY_UNCHECKED =
        "SnoTeX couldn't check the nearby SNOTEL stations right now. Pull down to try again."

    /** No nearby site reports snow depth — an answer, not a failure. */
    const val NO_NEARBY_STATIONS = "No nearby SNOTEL station reports snow depth."

    const val ADD_STATION = "Add"
    const val ON_DASHBOARD = "On Dashboard"

    const val FINDING_STATIONS = "Finding the nearest SNOTEL stations…"
}
