/*
 * Display fields for one checklist item, with optional completion text.
 */
package com.selvilix.snotex.presentation

data class ChecklistItemModel(
    val id: String,
    val title: String,
    val isChecked: Boolean,
    val completedText: String?,
)
