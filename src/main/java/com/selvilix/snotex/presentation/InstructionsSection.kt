package com.selvilix.snotex.presentation

/** A themed group of help topics on the built-in Instructions page. */
data class InstructionsSection(
    val id: String,
    val title: String,
    val topics: List<InstructionTopic>,
)
