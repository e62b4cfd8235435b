package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.OnboardingPreference
import com.selvilix.snotex.data.local.OnboardingStatus

class FirstRunStarterPackages(
    private val repository: SnowRepository,
    private val preference: OnboardingPreference,
    private val packages: List<FeaturedGroup>,
    private val hasUsedTheAppBefore: suspend () -> Boolean = { false },
) {
    /**
     * When every check passes, the offer is recorded as made before the
     * result is returned, so the one-time offer is reserved before the UI
     * presents it.
     */
    suspend fun shouldOffer(): Boolean {
        if (packages.isEmpty()) return false
        // Load first; an unloaded roster would look empty and pass the checks below.
        repository.loadIfNeeded()
        val state = repository.state.value
        // An unreadable saved-stations file is not treated as empty.
        if (state.savedStationsUnreadable || state.entries.isNotEmpty()) return false
        if (!repository.savedStationsFileAbsent()) return false
        if (hasUsedTheAppBefore()) return false
        if (preference.starterPackages() != OnboardingStatus.NEVER_OFFERED) return false
        // The result is whatever recording reports, so a failed record means no offer.
        return preference.recordStarterPackagesOffered()
    }
}
