/*
 * Converts diagnostics events to single JSON strings and back through a private EventRecord. The
 * timestamp is stored as ISO-8601 text and the level as its wire value. Decoding never throws: any
 * malformed line yields null.
 */
package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.DiagnosticsEvent
import com.selvilix.snotex.domain.DiagnosticsLevel
import java.time.Instant
import kotlinx.serialization.json.Json

object DiagnosticsEventCodec {
    private val json = Json {
        // Unknown keys are skipped, so lines carrying extra fields still decode.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun encode(event: DiagnosticsEvent): String =
        json.encodeToString(
            EventRecord.serializer(),
            EventRecord(
                timestamp = event.timestamp.toString(),
                level = event.level.wire,
                source = event.source,
                name = event.name,
                message = event.message,
                metadata = event.metadata,
            ),
        )

    /** Returns null instead of trusting any line that cannot be read back completely. */
    fun decode(line: String): DiagnosticsEvent? {
        val record = try {
            json.decodeFromString(EventRecord.serializer(), line)
        } catch (e: Exception) {
            return null
        }
        // An unrecognised level drops the whole line rather than substituting a default.
        val level = DiagnosticsLevel.fromWire(record.level) ?: return null
        // Instant.parse throws on malformed text, and that case also returns null.
        val timestamp = try {
            Instant.parse(record.timestamp)
        } catch (e: Exception) {
            return null
        }
        return DiagnosticsEvent(
            timestamp = timestamp,
            level = level,
            source = record.source,
            name = record.name,
            message = record.message,
            metadata = record.metadata,
        )
    }
}
