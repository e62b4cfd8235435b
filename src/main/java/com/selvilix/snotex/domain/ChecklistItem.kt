/*
 * Holds one checklist entry, unchecked by default, with its creation time and optional last-check
 * time.
 */
package com.selvilix.snotex.domain

import java.time.Instant

data class ChecklistItem(
    val id: String,
    val title: String,
    val isChecked: Boolean = false,
    val createdAt: Instant,
    val lastCheckedAt: Instant? = null,
)
