package com.selvilix.snotex.data.api

import kotlinx.serialization.Serializable

/** The reply's freshness block; the app reads none of it. */
@Serializable
class FreshnessDto
