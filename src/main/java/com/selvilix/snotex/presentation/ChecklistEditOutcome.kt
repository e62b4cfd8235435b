package com.selvilix.snotex.presentation

/**
 * What the inline "tap a row and edit it" flow should do when an editor finishes, decided from
 * what was typed.
 *
 * The rule:
 *  - a cleared field on an **existing** item reverts to its stored title (no phantom delete);
 *  - a cleared field on an **unsaved new draft** just cancels (nothing was ever saved);
 *  - a non-blank committed field **renames** the item.
 */
sealed interface ChecklistEditOutcome {
    /** Commit the trimmed title through the usual rename path. */
    data class Rename(val title: String) : ChecklistEditOutcome

    /** Leave stored titles untouched — revert to what was there (existing item, blank field). */
    data object KeepAsItWas : ChecklistEditOutcome

    /** Discard an unsaved new draft without persisting anything. */
    data object Remove : ChecklistEditOutcome

    companion object {
        /**
         * @param isNewItem true when this editor is for a draft that was never persisted.
         * @param typed the raw field text.
         * @param commit false when editing was cancelled; never yields [Rename], so a new
         *   draft becomes [Remove] and an existing item [KeepAsItWas].
         */
        fun of(isNewItem: Boolean, typed: String, commit: Boolean): ChecklistEditOutcome {
            // Trimming makes whitespace-only input count as a cleared field.
            val trimmed = typed.trim()
            return when {
                // Checked before isNewItem, so a committed non-blank draft is renamed, not
                // removed.
                commit && trimmed.isNotEmpty() -> Rename(trimmed)
                // Reached for any blank or cancelled edit; only a never-saved draft is dropped.
                isNewItem -> Remove
                else -> KeepAsItWas
            }
        }
    }
}
