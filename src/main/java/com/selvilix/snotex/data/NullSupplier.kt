package com.selvilix.snotex.data

/** A supplier that always returns null. */
internal object NullSupplier : () -> Nothing? {
    /**
     * Nothing? admits only null, so this fits any nullable supplier type.
     */
    override fun invoke(): Nothing? = null
}
