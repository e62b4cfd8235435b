package com.selvilix.snotex.ui

class ResortsContentType(
    val contentType: (item: Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
    	val item = items[index]
        return contentType(item)
    }
}
