package com.selvilix.snotex.domain

/** Tone of a freshness line: normal (NORMAL) vs stale or degraded (WARNING). */
enum class FreshnessTone { NORMAL, WARNING }
