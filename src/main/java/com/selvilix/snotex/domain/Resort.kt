/*
 * Holds a ski resort's identity, optional elevations, position and contact details, and derives a
 * Coordinates pair only when both latitude and longitude are present.
 */
package com.selvilix.snotex.domain

/** A ski resort. */
data class Resort(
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
) {

    /** Geographic position, when the resort has coordinates. */
    val coordinates: Coordinates?
        get() {
            val lat = this.latitude
            val lng = this.longitude
            // A resort with only one of the two values, such as a latitude but no longitude,
            // yields null rather than a partial position.
            return if (lat != null && lng != null) Coordinates(lat, lng) else null
        }
}
