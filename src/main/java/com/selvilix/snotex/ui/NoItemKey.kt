package com.selvilix.snotex.ui

/**
 * Every item maps to null, so no item gets a distinct key.
 */
private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
