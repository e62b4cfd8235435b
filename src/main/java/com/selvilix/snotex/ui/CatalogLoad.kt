package com.selvilix.snotex.ui

/**
 * Where loading the catalogue stands.
 */
sealed interface CatalogLoad {
    /** Nothing to show yet. */
    data object Loading : CatalogLoad

    /**
     * A catalogue is available. [isStale] marks an outdated picture; [isRefreshing] marks
     * a refresh in progress.
     */
    data class Ready(val isStale: Boolean, val isRefreshing: Boolean = false) : CatalogLoad

    /** Loading failed. Carries the message to show. */
    data class Failed(val message: String) : CatalogLoad
}
