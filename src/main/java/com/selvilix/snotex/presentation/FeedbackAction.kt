package com.selvilix.snotex.presentation

/**
 * One of the four ways the app can put message text in the user's hands. The notice chosen
 * after an attempt lists the actions the view paints.
 */
enum class FeedbackAction { OPEN_EMAIL_APP, SHARE_MESSAGE, COPY_MESSAGE, COPY_ADDRESS }
