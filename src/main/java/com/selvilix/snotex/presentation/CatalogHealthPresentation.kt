/*
 * Title and detail text for catalog health, optionally flagged as a warning.
 */
package com.selvilix.snotex.presentation

data class CatalogHealthPresentation(
    val title: String,
    val detail: String,
    val warning: Boolean = false,
)
