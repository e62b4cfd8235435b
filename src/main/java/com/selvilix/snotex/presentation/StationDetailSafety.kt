package com.selvilix.snotex.presentation

/** Data sources and safety text for Station Detail. */
object StationDetailSafety {
    const val DATA_SOURCES_LABEL: String = "Data Sources & Safety"

    const val FOOTNOTE: String =
        "Conditions can be delayed, incomplete or inaccurate. Not an avalanche forecast."

    /**
     * This is resolved when the object first loads, and first throws if no link has that URL.
     */
    val AVALANCHE_CENTER: DataSourcesLink =
        DataSourcesContent.links.first { it.url == "https://avalanche.org/" }
}
