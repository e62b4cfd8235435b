package com.selvilix.snotex.ui

import kotlin.jvm.internal.Lambda

/**
 * Returns null for every argument; the one object is shared and ignores its input.
 */
internal object PlacesNullLambda : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
