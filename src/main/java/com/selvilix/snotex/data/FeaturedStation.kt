/*
 * Plain data class for a featured station; equality covers triplet and name.
 */
package com.selvilix.snotex.data

data class FeaturedStation(
    val triplet: String,
    val name: String,
)
