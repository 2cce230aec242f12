/*
 * Each Unit that a collected flow emits triggers one reminder-availability refresh on the home
 * view model.
 */
package com.brinobex.elderly.general.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class ReminderRefreshCollector(
    private val model: HomeViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.refreshReminderAvailability()
    }
}
