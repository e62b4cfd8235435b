package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.ResortChecklistRow
import kotlin.jvm.internal.Lambda

/** Maps a list index to the key of the row at that index. */
private class ResortKeyLambda(
    private val key: (ResortChecklistRow) -> Any,
    private val items: List<ResortChecklistRow>,
) : Lambda<Any>(1), (Int) -> Any {
    /**
     * An index outside items throws, and the key returned must be non-null.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
