/*
 * Wraps another DocumentStore and reports each load and save outcome to a shared StorageHealth
 * under one StorageDomain. Values, return results and exceptions pass through unchanged.
 */
package com.selvilix.snotex.data.local

import java.util.concurrent.CancellationException

internal class ObservedDocumentStore<T : Any>(
    private val delegate: DocumentStore<T>,
    private val health: StorageHealth,
    private val domain: StorageDomain,
) : DocumentStore<T> {
    override fun load(): LoadResult<T> = delegate.load().also { result ->
        health.change(domain) { it.copy(unreadable = result is LoadResult.Unreadable) }
    }

    override fun save(value: T) {
        try {
            delegate.save(value)
            // A successful write resets both flags, which also clears an earlier unreadable load,
            // so StorageHealth drops the domain's entry.
            health.change(domain) { StorageProblem() }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            health.change(domain) { it.copy(writeFailed = true) }
            throw failure
        }
    }

    override fun quarantineUnreadable(): Boolean = delegate.quarantineUnreadable()
}
