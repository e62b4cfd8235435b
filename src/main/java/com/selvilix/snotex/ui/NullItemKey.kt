/*
 * A key function that ignores its item and always returns null.
 */
package com.selvilix.snotex.ui

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
