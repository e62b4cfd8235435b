/*
 * Builds the file-backed Boolean store for the Starter Packages marker, decoding each record to
 * its offered flag and encoding each flag with the current schema version.
 */
package com.selvilix.snotex.data.local

import java.io.File

/**
 * A stored record with any other version fails the decoder's require check instead of yielding a
 * flag.
 */
private const val ONBOARDING_SCHEMA_VERSION = 1

private const val TAG = "Onboarding"

internal fun onboardingStore(dir: File): DocumentStore<Boolean> = RecordStore(
    File(dir, StoreFiles.ONBOARDING),
    OnboardingRecord.serializer(),
    { record ->
        require(record.version == ONBOARDING_SCHEMA_VERSION) { "Unsupported schema version" }
        record.starterPackagesOffered
    },
    { offered -> OnboardingRecord(ONBOARDING_SCHEMA_VERSION, offered) },
)
