/*
 * Groups an identified, titled list of checklist items.
 */
package com.selvilix.snotex.domain

data class Checklist(
    val id: String,
    val title: String,
    val items: List<ChecklistItem>,
)
