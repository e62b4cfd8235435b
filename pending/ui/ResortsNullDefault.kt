package com.selvilix.snotex.ui

object ResortsNullDefault : (Any?) -> Any? {
                override fun invoke(item: Any?) = null
            }
