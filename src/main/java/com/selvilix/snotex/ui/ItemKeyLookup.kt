package com.selvilix.snotex.ui

/**
 * The index must lie within items, or the list lookup throws.
 */
private class ItemKeyLookup(
    private val keyProvider: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keyProvider(items[index])
}
