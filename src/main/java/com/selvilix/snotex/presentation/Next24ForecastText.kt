package com.selvilix.snotex.presentation

/** The Station screen's Next-24-Hours wording. */
object Next24ForecastText {
    /**
     * EMPTY repeats, word for word, the saved-forecast wording the presenter builds inline; change
     * both together.
     */
    const val TITLE = "Next 24 Hours (NWS)"
    const val NOTE = "National Weather Service forecast for this station's location. " +
        "Not a SNOTEL measurement."

    /** Empty wording for a save whose upcoming hours hold none inside the 24-hour limit. */
    const val EMPTY = "No upcoming hours are available in the saved NWS forecast. Pull down to try again."

    /** Shown while the hourly forecast is still loading and nothing is saved yet. */
    const val LOADING = "Loading the hourly forecast\u2026"
}
