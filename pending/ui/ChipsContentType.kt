package com.selvilix.snotex.ui

class ChipsContentType(
    val contentType: (item: Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Returns whatever contentType gives for the indexed item, null included.
     */
    override fun invoke(index: Int): Any? {
    	val item = items[index]
        return contentType(item)
    }
}
