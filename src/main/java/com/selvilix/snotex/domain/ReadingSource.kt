package com.selvilix.snotex.domain

/**
 * Which record a reading came from: the hourly or the daily one.
 */
enum class ReadingSource { HOURLY, DAILY }
