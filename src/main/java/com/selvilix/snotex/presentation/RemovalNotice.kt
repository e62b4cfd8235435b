package com.selvilix.snotex.presentation

/**
 * A one-shot removal confirmation. The [id] tells apart repeated identical messages.
 */
data class RemovalNotice(val id: Long, val message: String)
