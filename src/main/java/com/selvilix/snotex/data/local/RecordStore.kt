package com.selvilix.snotex.data.local

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * One JSON document on disk, stored as record [R] and handed out as [T]. A missing file is
 * Absent; unparseable JSON or a [toDomain] that throws is Unreadable. Saves write a temporary
 * file and move it into place, so readers see either the old or the new document.
 */
internal class RecordStore<R, T : Any>(
    private val file: File,
    private val serializer: KSerializer<R>,
    private val toDomain: (R) -> T,
    private val toRecord: (T) -> R,
) : DocumentStore<T> {
    override fun load(): LoadResult<T> {
        if (!file.exists()) return LoadResult.Absent
        return try {
            LoadResult.Loaded(toDomain(json.decodeFromString(serializer, file.readText())))
        } catch (e: Exception) {
            LoadResult.Unreadable("${file.name} could not be read", e)
        }
    }

    override fun save(value: T) {
        val parent = file.absoluteFile.parentFile ?: throw IOException("${file.name} has no folder")
        if (!parent.isDirectory && !parent.mkdirs() && !parent.isDirectory) {
            throw IOException("The store folder could not be created")
        }
        val temporary = File(parent, "${file.name}.tmp")
        try {
            temporary.writeText(json.encodeToString(serializer, toRecord(value)))
            move(temporary, file)
        } catch (e: Exception) {
            temporary.delete()
            // Callers only ever see IOException.
            throw if (e is IOException) e else IOException("${file.name} could not be written", e)
        }
    }

    /** Moves an unreadable file aside under a timestamped name; false when there is none. */
    override fun quarantineUnreadable(): Boolean {
        if (load() !is LoadResult.Unreadable) return false
        move(file, File(file.absoluteFile.parentFile, "${file.name}.unreadable-${System.currentTimeMillis()}"))
        return true
    }

    private fun move(from: File, to: File) {
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private companion object {
        /** Defaults are written too, so every file carries its version. */
        val json = Json { encodeDefaults = true }
    }
}
