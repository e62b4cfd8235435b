package com.selvilix.snotex.ui

import kotlin.jvm.internal.Lambda

/** Default content type for every item: none. */
internal object ResortNullLambda : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    /**
     * The argument is ignored, and the single object serves every caller.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
