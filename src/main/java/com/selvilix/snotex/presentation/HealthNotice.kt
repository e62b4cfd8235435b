package com.selvilix.snotex.presentation

/** User-facing title and detail wording for a health notice. */
data class HealthNotice(val title: String, val detail: String)
