/*
 * Holds the listed items plus loading and error flags, which default to idle and no error.
 */
package com.brinobex.elderly.general.ui.events

data class EventCenterUiState(
    val items: List<EventCenterItem>,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
