package com.selvilix.snotex.data.local

/**
 * What a store held when loaded: a value, nothing saved, or something saved
 * that cannot be read.
 */
sealed interface LoadResult<out T> {
    data class Loaded<T>(val value: T) : LoadResult<T>

    data object Absent : LoadResult<Nothing>

    /**
     * Saved data exists but failed to read; cause may be absent.
     */
    data class Unreadable(
        val reason: String,
        val cause: Throwable? = null,
    ) : LoadResult<Nothing>
}
