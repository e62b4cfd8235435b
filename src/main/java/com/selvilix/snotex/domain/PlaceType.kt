package com.selvilix.snotex.domain

/** What kind of place an entry names: a station or a resort. */
enum class PlaceType { STATION, RESORT }
