package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/** A saved resort, as stored; missing optional keys decode as null. */
@Serializable
class ResortRecord(
    val id: String,
    val name: String,
    val state: String? = null,
    val country: String? = null,
    val baseElevationFeet: Double? = null,
    val summitElevationFeet: Double? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val websiteUrl: String? = null,
    val snowConditionsUrl: String? = null,
    val phoneNumber: String? = null,
)
