package com.selvilix.snotex.data

/** A callback that ignores the string it is given. */
internal val noOpCallback: suspend (String) -> Unit = {}
