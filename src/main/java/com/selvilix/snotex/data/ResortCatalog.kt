package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.ResortInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Pure catalog parsing/validation.
 */
object ResortCatalog {
    const val ASSET_NAME = "resorts_seed.json"

    private val json = Json { ignoreUnknownKeys = true }

    /** Parse and validate a catalog JSON string.
     *  - entries with a blank id or name are skipped
     *  - duplicate ids keep the first occurrence (and its position)
     *  - entries failing [ResortInfo.isLikelyResort] are excluded
     *  Throws on structurally malformed JSON. */
    fun parse(text: String): List<Resort> {
        // The top level must be a JSON array. An entry missing id or name fails the whole parse,
        // since neither field has a default. An empty array yields an empty list.
        val entries = json.decodeFromString(
            ListSerializer(Entry.serializer()),
            text,
        )
        val resorts = entries.map { e ->
            Resort(
                id = e.id,
                name = e.name,
                state = e.state,
                country = e.country,
                baseElevationFeet = e.baseElevationFt,
                summitElevationFeet = e.summitElevationFt,
                latitude = e.latitude,
                longitude = e.longitude,
                websiteUrl = e.websiteURL,
                snowConditionsUrl = e.snowConditionsURL,
                phoneNumber = e.phoneNumber,
            )
        }
        // Filtering runs before distinctBy, so an invalid entry never claims an id; a later valid
        // entry with the same id is kept instead.
        return resorts
            .filter { it.id.isNotBlank() && it.name.isNotBlank() && ResortInfo.isLikelyResort(it) }
            .distinctBy { it.id }
    }

    /** Raw on-disk shape; unknown keys are ignored and optional fields
     *  default to null. */
    @Serializable
    private class Entry(
        val id: String,
        val name: String,
        val state: String? = null,
        val country: String? = null,
        val baseElevationFt: Double? = null,
        val summitElevationFt: Double? = null,
        val latitude: Double? = null,
        val longitude: Double? = null,
        val websiteURL: String? = null,
        val snowConditionsURL: String? = null,
        val phoneNumber: String? = null,
    )
}
