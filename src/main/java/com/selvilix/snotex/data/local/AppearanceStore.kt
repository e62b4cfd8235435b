package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.Appearance
import java.io.File

/**
 * A record whose version is not 1, or whose name matches no Appearance entry exactly (case
 * included), is rejected by throwing.
 */
fun appearanceStore(dir: File): DocumentStore<Appearance> = RecordStore(
    file = File(dir, StoreFiles.APPEARANCE),
    serializer = AppearanceRecord.serializer(),
    toDomain = { record ->
        require(record.version == 1) { "Unsupported appearance schema" }
        Appearance.entries.firstOrNull { it.name == record.appearance }
            ?: throw IllegalArgumentException("Unknown appearance")
    },
    toRecord = { appearance -> AppearanceRecord(version = 1, appearance = appearance.name) },
)
