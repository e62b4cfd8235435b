/*
 * Pairs a resort phone number's displayed text with its dialable form.
 */
package com.selvilix.snotex.presentation

data class ResortPhone(
    val display: String,
    val dialable: String,
)
