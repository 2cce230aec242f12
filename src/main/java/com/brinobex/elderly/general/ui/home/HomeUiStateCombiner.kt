/*
 * Takes the home UI state, two flags and an announcement session, and returns without reading or
 * changing any of them.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.announcement.AnnouncementSession

internal class HomeUiStateCombiner {
    // The combined values only act as a trigger; nothing is derived from them here.
    suspend operator fun invoke(
        state: HomeUiState,
        firstFlag: Boolean,
        secondFlag: Boolean,
        session: AnnouncementSession,
    ) {
    }
}
