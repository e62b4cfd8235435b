/*
 * One serializable dated reading; a missing value or unit decodes as null.
 */
package com.selvilix.snotex.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ObservationRowDto(
    val date: String,
    val value: Double? = null,
    val unit: String? = null,
)
