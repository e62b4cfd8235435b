package com.selvilix.snotex.domain

/** A station's coordinates as a forecast point; null when the source has no usable position. */
fun Station.forecastPoint(): Coordinates? =
    latitude?.takeIf { it.isFinite() && it.coerceIn(-90.0, 90.0) == it }?.let { lat ->
        longitude?.takeIf { it.isFinite() && it.coerceIn(-180.0, 180.0) == it }?.let { lon ->
            // A (0,0) position is treated as missing data.
            if (lat == 0.0 && lon == 0.0) null else Coordinates(latitude = lat, longitude = lon)
        }
    }
