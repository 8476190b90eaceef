/*
 * Keeps the latest permission snapshot in a StateFlow, read once at construction and again on each
 * refresh call; nothing re-reads it otherwise.
 */
package com.zentato.poueni.permissions

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the current [PermissionsState]; [refresh] re-reads it from the
 * system.
 */
class PermissionsViewModel(application: Application) : AndroidViewModel(application) {

    private val mutableState = MutableStateFlow(PermissionsRepository.snapshot(application))
    val state: StateFlow<PermissionsState> = mutableState.asStateFlow()

    fun refresh() {
        // StateFlow emits nothing when the new snapshot equals the current one.
        mutableState.value = PermissionsRepository.snapshot(getApplication())
    }
}
