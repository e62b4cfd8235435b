package com.selvilix.snotex.domain

/** A user-made group of places, in the order the user arranged. */
data class PlaceGroup(val id: String, val name: String)
