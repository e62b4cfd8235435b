/*
 * Immutable data class whose generated equality compares all five fields, including selected.
 */
package com.selvilix.snotex.ui

data class StarterPackageRow(
    val id: String,
    val region: String,
    val description: String,
    val detail: String,
    val selected: Boolean,
)
