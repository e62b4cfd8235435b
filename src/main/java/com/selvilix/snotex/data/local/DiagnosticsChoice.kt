/*
 * Immutable value pairing an enabled flag with an unreadable flag.
 */
package com.selvilix.snotex.data.local

data class DiagnosticsChoice(val enabled: Boolean, val unreadable: Boolean)
