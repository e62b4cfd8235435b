package com.selvilix.snotex.ui

/** Default content type for list items: none. */
private object ItemsNullContentType : (Any?) -> Nothing? {
    /**
     * A null type lets every item share one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
