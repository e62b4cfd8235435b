package com.selvilix.snotex.ui

/**
 * Content-type function that ignores its item and always returns null.
 */
object ChipsNullDefault : (Any?) -> Any? {
                override fun invoke(item: Any?) = null
            }
