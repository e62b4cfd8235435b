/*
 * Gathers the file names used for local JSON storage. Each name carries a .v1 suffix.
 */
package com.selvilix.snotex.data.local

/**
 * The station transaction file is not listed here, because stationTransactionStore names it
 * directly. DIAGNOSTICS has no matching StorageDomain.
 */
internal object StoreFiles {
    const val SAVED_STATIONS = "saved_stations.v1.json"
    const val GROUPS = "groups.v1.json"
    const val OBSERVATIONS = "observations.v1.json"
    const val CATALOG = "catalog.v1.json"
    const val SAVED_RESORTS = "saved_resorts.v1.json"
    const val FORECASTS = "nws_forecasts.v1.json"
    const val COMPARE_SLOTS = "compare_slots.v1.json"
    const val CHECKLISTS = "checklists.v1.json"
    const val CHECKLIST_RESET = "checklist_reset.v1.json"
    const val APPEARANCE = "appearance.v1.json"
    const val CATALOG_SCOPE = "catalog_scope.v1.json"
    const val NEARBY_SNOW = "nearby_snow.v1.json"
    const val DASHBOARD_FILTER = "dashboard_filter.v1.json"
    const val ONBOARDING = "onboarding.v1.json"
    const val DIAGNOSTICS = "diagnostics.v1.json"
}
