package com.selvilix.snotex.ui

// Maps a list index to the content type of the item at that position.
class FilterItemContentType<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {

  /**
   * An index outside items throws; null means no specific content type.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])

}
