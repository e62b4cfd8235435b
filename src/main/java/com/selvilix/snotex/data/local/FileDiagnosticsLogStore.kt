/*
 * Keeps diagnostic events in one file, one encoded event per line, and caps its size. append adds
 * a line, and once the file passes maxBytes, trim keeps about the newest trimToBytes. The cut
 * starts at a line boundary, and the result is swapped in through a temporary file. append, read,
 * summary and clear all hold one lock, so on this instance none of them overlap.
 */
package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.DiagnosticsEvent
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant

class FileDiagnosticsLogStore(
    private val file: File,
    private val maxBytes: Int = DEFAULT_MAX_BYTES,
    private val trimToBytes: Int = DEFAULT_TRIM_BYTES,
) : DiagnosticsLogStore {
    private val lock = Any()
    override fun append(event: DiagnosticsEvent): Unit = synchronized(lock) {
        val parent = file.absoluteFile.parentFile ?: throw IOException("The diagnostic log has no folder")
        if (!parent.isDirectory && !parent.mkdirs() && !parent.isDirectory)
            throw IOException("The diagnostic folder could not be created")
        val encoded = "${DiagnosticsEventCodec.encode(event)}\n".toByteArray()
        // A non-empty file whose last byte isn't a newline gets one first, so the new event starts
        // its own line.
        val needsNewline = file.length() > 0L && !file.endsWithNewline()
        FileOutputStream(file, true).use { output ->
            if (needsNewline) output.write('\n'.code)
            output.write(encoded)
        }
        // Trim failures are swallowed because the event is already written; the still-oversized
        // file is tried again on the next append.
        if (file.length() > maxBytes) try { trim() } catch (_: Exception) {}
    }

    /**
     * Only called on a non-empty file, since an empty one would seek to a negative offset.
     */
    private fun File.endsWithNewline(): Boolean = RandomAccessFile(this, "r").use {
        it.seek(it.length() - 1)
        it.read() == '\n'.code
    }

    private fun trim() {
        val bytes = file.readBytes()
        if (bytes.size <= trimToBytes) return
        // With 1,000,000 bytes and trimToBytes 900,000, the cut begins at 100,000. If byte 99,999
        // isn't a newline, the cut moves just past the next newline, or to the end if there is
        // none, so no partial line survives.
        var offset = bytes.size - trimToBytes
        if (bytes[offset - 1] != '\n'.code.toByte()) {
            offset = (offset until bytes.size).firstOrNull { bytes[it] == '\n'.code.toByte() }?.plus(1) ?: bytes.size
        }
        val temporary = File(file.absoluteFile.parentFile, "${file.name}.tmp")
        try {
            temporary.outputStream().use { it.write(bytes, offset, bytes.size - offset) }
            try {
                // An atomic replace is used where the file system supports it; otherwise a plain
                // replacing move.
                Files.move(
                    temporary.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (throwable: Exception) {
            // A failed write or move removes the temporary file and rethrows into append's catch.
            temporary.delete()
            throw throwable
        }
    }

    override fun read(limitLines: Int): DiagnosticsLogRead = synchronized(lock) {
        if (!file.exists()) return@synchronized DiagnosticsLogRead(emptyList(), 0, 0, false)
        val text = try { file.readText() } catch (_: Exception) { return@synchronized DiagnosticsLogRead(emptyList(), 0, 0, true) }
        val rawLines = text.split('\n').filter(String::isNotBlank)
        // A negative limit is treated as 0 and selects nothing.
        val selected = rawLines.takeLast(limitLines.coerceAtLeast(0))
        val events = selected.mapNotNull(DiagnosticsEventCodec::decode)
        // Counts all non-blank lines, and selected lines that failed to decode: 10 lines, limit 3,
        // one bad gives 10 and 1.
        DiagnosticsLogRead(events, rawLines.size, selected.size - events.size, false)
    }

    override fun summary(): DiagnosticsLogSummary = synchronized(lock) {
        if (!file.isFile) return DiagnosticsLogSummary(0L, null)
        DiagnosticsLogSummary(file.length(), Instant.ofEpochMilli(file.lastModified()))
    }

    override fun clear(): Unit = synchronized(lock) {
        Files.deleteIfExists(file.toPath())
        // A temporary file left by trim is removed too, ignoring I/O errors.
        try { Files.deleteIfExists(File(file.absoluteFile.parentFile, "${file.name}.tmp").toPath()) } catch (_: IOException) {}
    }

    companion object {
        const val DEFAULT_MAX_BYTES = 1_500_000
        const val DEFAULT_TRIM_BYTES = 900_000
    }
}
