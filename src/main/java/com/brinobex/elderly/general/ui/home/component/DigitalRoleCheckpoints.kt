/*
 * Calls checkpoint on the dwell every five seconds until the coroutine is cancelled.
 */
package com.brinobex.elderly.general.ui.home.component

import com.brinobex.elderly.general.app.HomeRoleDwell
import kotlinx.coroutines.delay

internal suspend fun runCheckpoints(dwell: HomeRoleDwell) {
    while (true) {
        delay(5_000)
        dwell.checkpoint()
    }
}
