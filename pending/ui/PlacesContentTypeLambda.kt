package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.ChecklistRow
import kotlin.jvm.internal.Lambda

/**
 * Index-based wrapper over contentType; unlike the key, null is allowed here.
 */
private class PlacesContentTypeLambda(
    private val contentType: (ChecklistRow) -> Any?,
    private val items: List<ChecklistRow>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
