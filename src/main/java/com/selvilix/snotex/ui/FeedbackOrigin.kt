package com.selvilix.snotex.ui

/** The surface a feedback visit came from. */
enum class FeedbackOrigin { MORE, SETTINGS, ABOUT, COMMUNITY }
