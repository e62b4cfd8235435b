package com.selvilix.snotex.ui

import com.selvilix.snotex.AppContainer

class InspectSettingsStorageRef(private val container: AppContainer) {
    /**
     * Each call delegates to the container; no result is kept here.
     */
    suspend operator fun invoke() = container.inspectSettingsStorage()
}
