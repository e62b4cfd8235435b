package com.selvilix.snotex.data.api

import kotlinx.serialization.json.Json

/** The decoder for every snow-service reply; keys the app does not read are ignored. */
val axysWeatherJson: Json = Json { ignoreUnknownKeys = true }
