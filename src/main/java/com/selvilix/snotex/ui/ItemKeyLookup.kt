/*
 * Turns an index into the key computed for the item there.
 */
package com.selvilix.snotex.ui

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
