package com.selvilix.snotex.presentation

/** One sheet row. */
data class GroupResortRowModel(val resortId: String, val name: String, val location: String)
