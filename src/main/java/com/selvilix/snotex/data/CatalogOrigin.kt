package com.selvilix.snotex.data

/** Where a loaded catalog came from. */
enum class CatalogOrigin {
    CACHE,

    NETWORK,

    STALE_CACHE,
}
