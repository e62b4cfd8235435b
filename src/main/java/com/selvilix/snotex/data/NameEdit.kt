/*
 * Outcomes of editing a name: saved with its group id, or one rejection reason.
 */
package com.selvilix.snotex.data

sealed interface NameEdit {
    data class Saved(val groupId: String) : NameEdit

    data object Blank : NameEdit

    data object Duplicate : NameEdit

    data object NotFound : NameEdit

    data object Unavailable : NameEdit
}
