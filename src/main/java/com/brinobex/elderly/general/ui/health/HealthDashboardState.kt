/*
 * Holds the health dashboard screen's Mavericks state and the pure transitions that build each
 * next state. A load begins with beginDashboardLoad and ends in either withDashboardResponse or
 * withDashboardFailure. Stations, voice text and the consult flag are set on their own, apart from
 * that cycle.
 */
package com.brinobex.elderly.general.ui.health

import com.airbnb.mvrx.MavericksState
import com.brinobex.elderly.general.api.HealthDashboardResponseData
import com.brinobex.elderly.general.api.HealthStationsResponseData
import com.brinobex.elderly.general.api.HealthVoiceBroadcast

data class HealthDashboardState(
    val response: HealthDashboardResponseData? = null,
    val stations: HealthStationsResponseData? = null,
    val status: HealthDashboardLoadStatus = HealthDashboardLoadStatus.Loading,
    val voiceBroadcast: HealthVoiceBroadcast? = null,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val consultServiceOpened: Boolean = false,
) : MavericksState

fun HealthDashboardState.beginDashboardLoad(): HealthDashboardState {
    // Status stays as it is; whether this load counts as a refresh follows status.showsDashboard.
    return copy(
        isRefreshing = status.showsDashboard,
    )
}

fun HealthDashboardState.withDashboardResponse(response: HealthDashboardResponseData?): HealthDashboardState {
    // Success always moves to Content, even for a null response, and clears any earlier error.
    return copy(
        response = response,
        status = HealthDashboardLoadStatus.Content,
        isRefreshing = false,
        errorMessage = null,
    )
}

// Keeps already shown content on failure; otherwise switches to the failed state.
fun HealthDashboardState.withDashboardFailure(message: String): HealthDashboardState {
    // For example, a refresh failing from Content keeps the old response and only sets
    // errorMessage, while failing from Loading clears the response.
    val shouldShowContent = status == HealthDashboardLoadStatus.Content
    return copy(
        response = if (shouldShowContent) response else null,
        status = if (shouldShowContent) {
            status
        } else {
            HealthDashboardLoadStatus.Failed
        },
        isRefreshing = false,
        errorMessage = message,
    )
}

fun HealthDashboardState.withStations(stations: HealthStationsResponseData?): HealthDashboardState {
    return copy(stations = stations)
}

fun HealthDashboardState.withVoiceText(voiceBroadcast: HealthVoiceBroadcast?): HealthDashboardState {
    return copy(voiceBroadcast = voiceBroadcast)
}

/**
 * No transition shown here sets this flag back to false.
 */
fun HealthDashboardState.withConsultServiceOpened(): HealthDashboardState {
    return copy(consultServiceOpened = true)
}
