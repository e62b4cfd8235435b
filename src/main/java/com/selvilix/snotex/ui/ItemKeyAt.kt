/*
 * Turns an item-based key function into an index lookup by reading items[index]; bad indexes
 * throw.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.ChecklistItemModel

internal class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<ChecklistItemModel>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
