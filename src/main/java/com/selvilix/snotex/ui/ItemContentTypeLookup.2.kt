package com.selvilix.snotex.ui

/**
 * Turns a per-item content type into an index lookup; index must be in range.
 */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
