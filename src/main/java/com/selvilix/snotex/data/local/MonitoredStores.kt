/*
 * Builds each persisted store for one directory and wraps it with a shared StorageHealth, each
 * store under its own StorageDomain. Callers use the wrapped properties, so every load goes
 * through health. inspect loads every store once so health has seen each document.
 */
package com.selvilix.snotex.data.local

import java.io.File

/**
 * Every persisted document, opened once around a single [StorageHealth] that
 * observes each store.
 */
class MonitoredStores(dir: File) {
    /**
     * Must stay above the store properties: Kotlin runs property initializers in declaration
     * order, and each store property calls observe on this instance.
     */
    val health = StorageHealth()

    val stations = health.observe(StorageDomain.STATIONS, savedStationsStore(dir))
    val observations =
        health.observe(StorageDomain.OBSERVATIONS, observationCacheStore(dir))
    val catalog = health.observe(StorageDomain.CATALOG, catalogCacheStore(dir))
    val groups = health.observe(StorageDomain.GROUPS, groupsStore(dir))
    val resorts = health.observe(StorageDomain.RESORTS, savedResortsStore(dir))
    val compare = health.observe(StorageDomain.COMPARE, compareStore(dir))
    val checklists = health.observe(StorageDomain.CHECKLISTS, checklistsStore(dir))
    val forecasts = health.observe(StorageDomain.FORECASTS, forecastStore(dir))
    val nearby = health.observe(StorageDomain.NEARBY, nearbySnowStore(dir))
    val appearance = health.observe(StorageDomain.APPEARANCE, appearanceStore(dir))
    val scope = health.observe(StorageDomain.CATALOG_SCOPE, catalogScopeStore(dir))
    val checklistReset =
        health.observe(StorageDomain.CHECKLIST_RESET, checklistResetStore(dir))
    val dashboardFilter =
        health.observe(StorageDomain.DASHBOARD_FILTER, dashboardFilterStore(dir))
    val onboarding = health.observe(StorageDomain.ONBOARDING, onboardingStore(dir))

    /** Loads every store once, so [health] sees each document. */
    fun inspect() {
        // The load results are discarded here; what matters is that each load passes through
        // health. A store added as a property also needs a load call in this list.
        stations.load()
        observations.load()
        catalog.load()
        groups.load()
        resorts.load()
        compare.load()
        checklists.load()
        forecasts.load()
        nearby.load()
        appearance.load()
        scope.load()
        checklistReset.load()
        dashboardFilter.load()
        onboarding.load()
    }
}
