package com.selvilix.snotex.ui

/** A lightweight snapshot of a visible forecast list item. */
internal data class VisibleForecastItem(val key: Any, val offset: Int, val size: Int)
