/*
 * Contract for loading, saving and quarantining one unreadable stored value of type T.
 */
package com.selvilix.snotex.data.local

interface DocumentStore<T : Any> { fun load(): LoadResult<T>; fun save(value: T); fun quarantineUnreadable(): Boolean }
