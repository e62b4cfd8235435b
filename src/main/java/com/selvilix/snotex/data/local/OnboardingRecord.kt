package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/**
 * Persisted form of the Starter Packages marker: whether the offer has been
 * made, tagged with the schema version it was written with.
 */
@Serializable
internal class OnboardingRecord(
    val version: Int,
    val starterPackagesOffered: Boolean,
)
