/*
 * Lists the separate areas of local persistence whose health is tracked on its own, each with a
 * title for display.
 */
package com.selvilix.snotex.data.local

/** Surface whose local persistence can independently fail. */
enum class StorageDomain(
    val title: String,
    val authored: Boolean = false,
) {
    /**
     * The five domains with authored set to true come first; the others are caches and preferences
     * and keep the default false.
     */
    STATIONS("Saved stations", authored = true),
    GROUPS("Groups", authored = true),
    RESORTS("Saved resorts", authored = true),
    COMPARE("Compare assignments", authored = true),
    CHECKLISTS("Checklists", authored = true),
    OBSERVATIONS("Observation cache"),
    CATALOG("Station catalog cache"),
    FORECASTS("Forecast cache"),
    NEARBY("Nearby snow cache"),
    APPEARANCE("Appearance preference"),
    CATALOG_SCOPE("Catalog scope preference"),
    CHECKLIST_RESET("Checklist reset preference"),
    DASHBOARD_FILTER("Dashboard filter preference"),
    ONBOARDING("Starter Packages preference"),
}
