package com.selvilix.snotex.ui

class ChipsKey(
    val key: (item: Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    /**
     * Looks up items[index], so index must lie within the list or it throws.
     */
    override fun invoke(index: Int): Any {
    	val item = items[index]
        return key(item)
    }
}
