/*
 * Lists the reset choices as display titles paired with optional durations. NEVER carries a null
 * duration because it has no reset span.
 */
package com.selvilix.snotex.domain

import java.time.Duration

enum class ChecklistResetInterval(
    val title: String,
    val duration: Duration?,
) {
    NEVER("Never", null),
    TWELVE_HOURS("12 hours", Duration.ofHours(12)),
    TWENTY_FOUR_HOURS("24 hours", Duration.ofHours(24)),
    FORTY_EIGHT_HOURS("48 hours", Duration.ofHours(48)),
    SEVEN_DAYS("7 days", Duration.ofDays(7));

    companion object {
        /**
         * The default is the only option without a duration.
         */
        val DEFAULT: ChecklistResetInterval = NEVER
    }
}
