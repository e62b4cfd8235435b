/*
 * A titled block of paragraphs in the data sources content, identified by id.
 */
package com.selvilix.snotex.presentation

data class DataSourcesSection(
    val id: String,
    val title: String,
    val paragraphs: List<String>,
)
