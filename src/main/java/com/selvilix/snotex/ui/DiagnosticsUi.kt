package com.selvilix.snotex.ui

/**
 * Everything the diagnostics log screen needs, in one immutable snapshot.
 */
data class DiagnosticsUi(
    /** False until the opening read has finished. */
    val loaded: Boolean = false,
    /** True when the log is switched on. */
    val enabled: Boolean = false,
    /** True when the on/off setting of the log could not be read. */
    val settingUnreadable: Boolean = false,
    /** True while a change of the switch is being written. */
    val saving: Boolean = false,
    /** A one-off message to show the user, e.g. that a change could not be saved. */
    val message: String? = null,
    /** The log content to show, if any. */
    val log: DiagnosticsLogUi? = null,
    /** True when writing the log failed. */
    val writeFailed: Boolean = false,
    /** True while the confirmation that clears the log is open. */
    val confirmingClear: Boolean = false,
    /** True while the content is being copied out to be shared. */
    val exporting: Boolean = false,
    /** A notice about the outcome of an export, if any. */
    val exportNotice: String? = null,
    /** Content the user asked to share, waiting for the chooser. */
    val pendingShare: PendingShare? = null,
)

/** An export file waiting for the share sheet. */
data class PendingShare(val file: java.io.File)
