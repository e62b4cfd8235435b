/*
 * A titled checklist that holds its items in list order.
 */
package com.selvilix.snotex.presentation

data class ChecklistModel(
    val id: String,
    val title: String,
    val items: List<ChecklistItemModel>,
)
