package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.ChecklistRow
import kotlin.jvm.internal.Lambda

/**
 * Turns a row-based key function into an index-based one over items.
 */
private class PlacesKeyLambda(
    private val key: (ChecklistRow) -> Any,
    private val items: List<ChecklistRow>,
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
