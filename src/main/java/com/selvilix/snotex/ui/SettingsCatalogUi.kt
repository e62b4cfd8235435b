/*
 * Immutable state for the catalog section of settings; the defaults start with the SNOTEL_ONLY
 * scope not yet loaded and a placeholder catalog status.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.domain.CatalogScope
import com.selvilix.snotex.presentation.CatalogHealthPresentation
import com.selvilix.snotex.presentation.HealthNotice

/**
 * scopeLoaded tells whether scope still holds its default, and the two notice lists stay separate.
 */
data class SettingsCatalogUi(
    val scope: CatalogScope = CatalogScope.SNOTEL_ONLY,
    val scopeLoaded: Boolean = false,
    val scopeError: String? = null,
    val catalog: CatalogHealthPresentation = CatalogHealthPresentation(
        title = "Not loaded",
        detail = "Checking the saved catalog…",
    ),
    val isLoading: Boolean = false,
    val savedData: List<HealthNotice> = emptyList(),
    val refresh: List<HealthNotice> = emptyList(),
)
