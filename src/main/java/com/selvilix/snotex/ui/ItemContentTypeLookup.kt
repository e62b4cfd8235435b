/*
 * Turns an index into the content type of the item at that position.
 */
package com.selvilix.snotex.ui

private class ItemContentTypeLookup(
    private val contentTypeProvider: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeProvider(items[index])
}
