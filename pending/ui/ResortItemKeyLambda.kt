package com.selvilix.snotex.ui

/** Content type for resort list items; every item has none. */
object ResortItemContentTypeLambda : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items under one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
