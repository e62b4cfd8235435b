package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.ResortChecklistRow
import kotlin.jvm.internal.Lambda

/**
 * Index-based wrapper over contentType; unlike the key, the result may be null.
 */
private class ResortContentTypeLambda(
    private val contentType: (ResortChecklistRow) -> Any?,
    private val items: List<ResortChecklistRow>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
