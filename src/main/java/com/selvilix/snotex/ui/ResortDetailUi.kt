/*
 * Holds a resort detail screen's state; the defaults describe a screen not yet loaded, with no
 * model, message or refresh.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.ResortDetailModel

data class ResortDetailUi(
    val hasLoaded: Boolean = false,
    val model: ResortDetailModel? = null,
    val isMissing: Boolean = false,
    val isRefreshing: Boolean = false,
    val savedStationsUnreadable: Boolean = false,
    val message: String? = null,
)
