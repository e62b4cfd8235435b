/*
 * Shared function object that ignores its item and always returns null.
 */
package com.selvilix.snotex.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
