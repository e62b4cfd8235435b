/*
 * Ties the appearance screen to a stored preference: the selection is read straight from the
 * preference's state, and choosing launches a save whose result sets or clears a message.
 */
package com.selvilix.snotex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvilix.snotex.data.local.AppearancePreference
import com.selvilix.snotex.domain.Appearance
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Persists the app-appearance choice. Reads the saved value on creation.
 */
class AppearanceViewModel(private val preference: AppearancePreference) : ViewModel() {

    /** The user's selection, as held by the preference. */
    val selection: StateFlow<Appearance?> = preference.state

    /**
     * Only choose writes this; null means there is no notice to show.
     */
    private val notice = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = notice.asStateFlow()

    init {
        viewModelScope.launch { preference.load() }
    }

    fun choose(choice: Appearance) {
        viewModelScope.launch {
            val saved = preference.save(choice)
            // Success clears any earlier failure notice, so the message reflects only the latest
            // save attempt.
            notice.value = if (saved) null else
                "Couldn't save app appearance. Your previous setting is still selected. Try again."
        }
    }
}
