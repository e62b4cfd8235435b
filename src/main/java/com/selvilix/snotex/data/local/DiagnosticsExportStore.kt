/*
 * Keeps diagnostic text in timestamp-named files in one folder and removes them by age, by count
 * or on request. Every public method holds one lock, so the private helpers that list, name, trim
 * and write never interleave with other calls on this instance. create purges, picks a name from
 * the current second plus a counter, trims the oldest exports, then writes a temp sibling and
 * moves it into place.
 */
package com.selvilix.snotex.data.local

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Clock
import java.time.Duration

/**
 * Owner-only diagnostic export files in an app-private folder. At most [maxFiles] exports are
 * kept, and each one expires after [ttl].
 */
class DiagnosticsExportStore(
    private val folder: File,
    private val clock: Clock,
    private val ttl: Duration = DEFAULT_TTL,
    private val maxFiles: Int = DEFAULT_MAX_FILES,
) {
    private val lock = Any()

    /** Writes [text] to a new owner-only export file and returns that file. */
    fun create(text: String): File =
        synchronized(lock) {
            purgeLocked()
            // The last isDirectory check accepts a folder that appeared between the first check
            // and mkdirs.
            if (!folder.isDirectory && !folder.mkdirs() && !folder.isDirectory) {
                throw IOException("The export folder could not be created")
            }
            // Restrict the folder to its owner.
            ownerOnly(folder, executable = true)
            val fileName = freshName(clock.instant().epochSecond)
            // Make room for the one file this call creates, oldest-first.
            val existing = exports().sortedWith(compareBy({ epochSecondsOf(it) }, { counterOf(it) }))
            // Example with maxFiles 3: five exports give 5 - 2 = 3 deletions, leaving two plus the
            // new file. One export gives a negative count, which is coerced to zero.
            existing.take((existing.size - (maxFiles - 1)).coerceAtLeast(0))
                .forEach{ it.delete() }

            val destination = File(folder, fileName)
            // The .tmp suffix keeps this file out of exports() while it is being written.
            val partial = File(folder, "$fileName$TEMP_SUFFIX")
            try {
                // createNewFile returns false when the path already exists. An existing regular
                // file there is reused, and the stream below truncates it.
                if (!partial.createNewFile() && !partial.isFile) {
                    throw IOException("The export file could not be created")
                }
                ownerOnly(partial)
                FileOutputStream(partial).use { stream ->
                    stream.write(text.toByteArray(Charsets.UTF_8))
                }
                try {
                    // An atomic move means the destination name never holds half-written text. The
                    // plain move below is the fallback where the file system cannot do that.
                    Files.move(
                        partial.toPath(),
                        destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(
                        partial.toPath(),
                        destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
                return destination
            } catch (e: Exception) {
                // The temp file is removed on any failure, and non-IO exceptions are wrapped so
                // callers only see IOException.
                partial.delete()
                throw if (e is IOException) e else IOException("The export could not be written", e)
            }
        }

    fun purgeExpired(): Int = synchronized(lock) { purgeLocked() }

    fun clearAll(): Int =
        synchronized(lock) {
            exports().count { it.delete() } + leftovers().count { it.delete() }
        }

    /**
     * Deletes [file] only if its canonical form lies directly in the export folder and carries
     * an export name.
     */
    fun discard(file: File): Boolean =
        synchronized(lock) {
            // Canonical form resolves symbolic links and dot segments, so a path that only looks
            // inside the folder fails the parent check.
            val canonical = try {
                file.canonicalFile
            } catch (_: IOException) {
                return@synchronized false
            }
            val inside = try {
                canonical.parentFile == folder.canonicalFile
            } catch (_: IOException) {
                false
            }
            val validName = canonical.name.matches(NAME)
            inside && validName && canonical.delete()
        }

    private fun purgeLocked(): Int {
        val now = clock.instant().epochSecond
        val ttlSeconds = ttl.seconds
        // Keeps files stamped no later than now and younger than ttl. With now 10000 and ttl 3600,
        // stamp 6401 stays, while 6400 and 10001 are deleted.
        return exports().filterNot { f -> val ts = epochSecondsOf(f); ts <= now && now - ts < ttlSeconds }
            .count { it.delete() } + leftovers().count { it.delete() }
    }

    private fun exports(): List<File> = folder.listFiles()?.filter { it.isFile && it.name.matches(NAME) }.orEmpty()
    private fun leftovers(): List<File> = folder.listFiles()?.filter { it.isFile && it.name.matches(TEMP_NAME) }.orEmpty()
    private fun epochSecondsOf(file: File): Long = NAME.matchEntire(file.name)?.groupValues?.get(1)?.toLongOrNull() ?: Long.MAX_VALUE
    /**
     * A name without a counter counts as 1, matching nameFor, which omits counter 1.
     */
    private fun counterOf(file: File): Int = NAME.matchEntire(file.name)?.groupValues?.get(2)?.toIntOrNull() ?: 1

    /**
     * With exports stamped 100 and 100-2 in the same second, next is 3 and the name ends in -3.
     * Counters above 99 would not fit NAME's two digits, so they throw.
     */
    private fun freshName(seconds: Long): String {
        val same = exports().filter { epochSecondsOf(it) == seconds }
        if (same.isEmpty()) return nameFor(seconds)
        val next = same.maxOf { counterOf(it) } + 1
        if (next > MAX_PER_SECOND) throw IOException("Too many exports in one second")
        return nameFor(seconds, next)
    }

    /**
     * Removes every permission for everyone, then grants read and write back to the owner only.
     * Directories also need execute so they can be entered.
     */
    private fun ownerOnly(file: File, executable: Boolean = false) {
        file.setReadable(false, false)
        file.setWritable(false, false)
        file.setExecutable(false, false)
        file.setReadable(true, true)
        file.setWritable(true, true)
        if (executable) file.setExecutable(true, true)
    }

    companion object {
        const val FOLDER: String = "snotex-diagnostics-exports"
        const val DEFAULT_MAX_FILES: Int = 3
        private const val TEMP_SUFFIX = ".tmp"
        private const val MAX_PER_SECOND = 99
        val DEFAULT_TTL: Duration = Duration.ofHours(1)
        private val NAME = Regex("SnoTeX-Diagnostics-(\\d{1,15})(?:-(\\d{1,2}))?\\.txt")
        private val TEMP_NAME = Regex("SnoTeX-Diagnostics-\\d{1,15}(?:-\\d{1,2})?\\.txt\\.tmp")
        fun nameFor(epochSeconds: Long, counter: Int = 1): String = if (counter <= 1) "SnoTeX-Diagnostics-$epochSeconds.txt" else "SnoTeX-Diagnostics-$epochSeconds-$counter.txt"
    }
}
