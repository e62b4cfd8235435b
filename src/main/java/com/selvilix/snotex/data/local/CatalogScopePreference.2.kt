package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.CatalogScope
import java.io.File

/**
 * Loads only version 1 with an exact enum-name match, so renaming a CatalogScope entry makes saved
 * files throw.
 */
fun catalogScopeStore(dir: File): DocumentStore<CatalogScope> =
    RecordStore(
        file = File(dir, "catalog_scope.v1.json"),
        serializer = CatalogScopeRecord.serializer(),
        fromRecord = { record ->
            if (record.version != 1) throw IllegalArgumentException("Unsupported catalog scope schema")
            CatalogScope.entries.firstOrNull { it.name == record.scope }
                ?: throw IllegalArgumentException("Unknown scope")
        },
        toRecord = { scope -> CatalogScopeRecord(1, scope.name) }
    )
