package com.selvilix.snotex.ui

class ResortsKey(
    val key: (item: Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    /**
     * Maps a row index to the key of the resort at that position.
     */
    override fun invoke(index: Int): Any {
    	val item = items[index]
        return key(item)
    }
}
