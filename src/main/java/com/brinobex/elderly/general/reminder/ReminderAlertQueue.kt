/*
 * Keeps reminder alerts on screen one at a time. current is the shown alert and pending holds
 * later alerts in arrival order. Callers enqueue alerts, then call acknowledgeCurrent to move to
 * the next.
 */
package com.brinobex.elderly.general.reminder

class ReminderAlertQueue {
    var current: ReminderAlert? = null
        private set

    private val pending = ArrayDeque<ReminderAlert>()

    fun enqueue(alert: ReminderAlert): ReminderAlert {
        val alertId = alert.reminderId
        if (alertId != null) {
            // The same reminder of the same owner is already shown or waiting
            val duplicate = snapshot().any { it.owner == alert.owner && it.reminderId == alertId }
            // A match means current is non-null, because pending only fills while current is set.
            // Alerts without a reminderId are never deduplicated.
            if (duplicate) return requireNotNull(current)
        }

        if (current == null) {
            current = alert
        } else {
            pending.addLast(alert)
        }
        // Returns the alert on screen, which may be an earlier alert rather than the one just
        // passed in.
        return requireNotNull(current)
    }

    fun acknowledgeCurrent(): ReminderAlert? {
        // Promotes the oldest waiting alert. It returns null, emptying the queue, when nothing
        // waits.
        current = pending.removeFirstOrNull()
        return current
    }

    fun pendingCount(): Int = pending.size

    fun snapshot(): List<ReminderAlert> = listOfNotNull(current) + pending
}
