/*
 * Decodes one reading; each field defaults to null, so missing keys still decode.
 */
package com.selvilix.snotex.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReadingDto(
    val value: Double? = null,
    val unit: String? = null,
    val date: String? = null,
    val observedAt: String? = null,
    val source: String? = null,
)
