package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.GroupRowModel

private fun ChoosePlacesAction(onChoosePlaces: (String) -> Unit, group: GroupRowModel): () -> Unit {
    // Hands the group's id, not the row model, to onChoosePlaces.
    return { onChoosePlaces(group.id) }
}
