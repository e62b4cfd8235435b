/*
 * Serializable resort entry held in a featured group, with id and name.
 */
package com.selvilix.snotex.data

import kotlinx.serialization.Serializable

@Serializable
internal class FeaturedResortFile(
    val id: String,
    val name: String,
)
