package com.selvilix.snotex.ui

import com.selvilix.snotex.domain.Station

// Default content type: every station item has none.
object NestedStationNoContentType : (Station) -> Any? {
  /**
   * Null puts every nested station row into one shared content type.
   */
  override fun invoke(station: Station): Any? = null
}
