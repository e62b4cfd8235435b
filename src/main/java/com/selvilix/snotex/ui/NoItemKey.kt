/*
 * Ignores its argument and always returns null, fitting any nullable-result key function.
 */
package com.selvilix.snotex.ui

internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
