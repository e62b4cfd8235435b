package com.selvilix.snotex.ui

// Maps a list index to the key of the item at that position.
class FilterItemKey<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {

  /**
   * An index outside items throws; keys must be unique within the list.
   */
  override fun invoke(index: Int): Any = key(items[index])

}
