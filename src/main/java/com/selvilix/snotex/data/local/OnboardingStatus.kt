package com.selvilix.snotex.data.local

/**
 * The three-valued read of the Starter Packages marker.
 *
 * `UNKNOWN` means the marker exists but could not be read; it is neither a
 * first run nor a confirmed offer.
 */
enum class OnboardingStatus { NEVER_OFFERED, OFFERED, UNKNOWN }
