package com.selvilix.snotex.domain

/** How many places a compare set can hold. */
const val COMPARE_SLOT_COUNT = 4
