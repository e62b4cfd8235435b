/*
 * A link shown in the data sources content, as a title and its URL.
 */
package com.selvilix.snotex.presentation

data class DataSourcesLink(val title: String, val url: String)
