package com.selvilix.snotex.ui

/** Maps an item index to the content type of the item at that index. */
private class ItemsContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Same index bounds as the key lookup; contentType may return null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
