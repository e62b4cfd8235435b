package com.selvilix.snotex.data

/** Outcome of adding a resort to the saved list. */
sealed interface ResortAdd {
    /**
     * The interface is sealed, so a when over these three outcomes needs no else branch.
     */
    data object Added : ResortAdd
    data object AlreadySaved : ResortAdd
    data object Unavailable : ResortAdd
}
