package com.selvilix.snotex.presentation

/** One help topic on the Instructions page: its heading and its text. */
data class InstructionTopic(val title: String, val body: String)
