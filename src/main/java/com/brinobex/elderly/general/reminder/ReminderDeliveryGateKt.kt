package com.brinobex.elderly.general.reminder

// True when both gaps are within 5 seconds and the reminder became due since the previous poll.
fun ScheduledReminder.isDueInPollWindow(
    previousAt: Long,
    now: Long,
    elapsedGap: Long
): Boolean = elapsedGap in 0L..<5_001L &&
    (now - previousAt) in 0L..<5_001L &&
    triggerAt > previousAt &&
    isDue(now)
