package com.selvilix.snotex.ui

/** A saved place whose removal waits for the user's answer in [RemovePlaceDialog]. */
data class PendingPlaceRemoval(val id: String, val name: String)
