/*
 * Serializable station entry of a featured group, mirroring FeaturedStation's two fields.
 */
package com.selvilix.snotex.data

import kotlinx.serialization.Serializable

@Serializable
internal class FeaturedStationFile(
    val triplet: String,
    val name: String,
)
