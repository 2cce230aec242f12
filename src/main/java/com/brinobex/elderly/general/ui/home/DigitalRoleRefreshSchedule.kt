/*
 * Waits until the next five-minute epoch boundary: 3 minutes past waits 2, while exactly on a
 * boundary waits 5.
 */
package com.brinobex.elderly.general.ui.home

internal object DigitalRoleRefreshSchedule {
  const val INTERVAL_MILLIS = 5 * 60 * 1_000L

  fun delayUntilNext(nowMillis: Long): Long = INTERVAL_MILLIS - Math.floorMod(nowMillis, INTERVAL_MILLIS)
}
