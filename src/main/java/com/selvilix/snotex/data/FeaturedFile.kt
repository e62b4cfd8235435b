/*
 * Serializable top-level container holding the list of featured group entries.
 */
package com.selvilix.snotex.data

import kotlinx.serialization.Serializable

@Serializable
internal class FeaturedFile(
    val groups: List<FeaturedGroupFile>
)
