package com.selvilix.snotex.ui

// Default content type: every filter item has none.
object FilterNoContentType : (String) -> Any? {
  /**
   * Null puts every filter item into one shared content type.
   */
  override fun invoke(state: String): Any? = null
}
