package com.selvilix.snotex.ui

import com.selvilix.snotex.domain.Station

// Default content type: every station item has none.
object StationNoContentType : (Station) -> Any? {
  /**
   * Null puts every station row into one shared content type.
   */
  override fun invoke(station: Station): Any? = null
}
