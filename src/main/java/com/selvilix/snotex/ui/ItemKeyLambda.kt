/*
 * Adapts a per-item key function into a non-null key lookup by index.
 */
package com.selvilix.snotex.ui

class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
