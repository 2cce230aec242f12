/*
 * Groups the text fields that describe a successful check-in: event, statuses, time, team and a
 * sync message.
 */
package com.brinobex.elderly.general.ui.scan

internal data class CheckInSuccessData(
    val eventName: String,
    val eventStatus: String,
    val checkInStatus: String,
    val checkInTime: String,
    val teamName: String,
    val syncMessage: String,
)
