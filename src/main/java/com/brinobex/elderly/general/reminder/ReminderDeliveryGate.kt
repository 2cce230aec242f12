/*
 * Tracks, per owner and id pair, whether a reminder is currently opening and how many times it has
 * been acquired. acquire marks the pair and bumps its version, release clears the mark, and
 * restore re-marks it without changing the version.
 */
package com.brinobex.elderly.general.reminder

class ReminderDeliveryGate {
    /**
     * Pairs currently opening; acquire and restore add to it, and only release removes from it.
     */
    private val opening = mutableSetOf<Pair<String?, Long>>()
    private val versions = mutableMapOf<Pair<String?, Long>, Long>()

    // Marks the reminder as opening and bumps its version; false if already handled or already opening.
    fun acquire(owner: String?, id: Long, alreadyHandled: Boolean): Boolean {
        val key = owner to id
        // Set.add returns false on a duplicate, so a second acquire fails until release is called.
        return if (alreadyHandled || !opening.add(key)) {
            false
        } else {
            // Versions start at 0, so the first acquire stores 1; release never resets the count.
            versions[key] = version(owner, id) + 1L
            true
        }
    }

    fun isOpening(owner: String?, id: Long): Boolean = opening.contains(owner to id)

    fun version(owner: String?, id: Long): Long = versions[owner to id] ?: 0L

    fun restore(owner: String?, id: Long) {
        opening.add(owner to id)
    }

    fun release(owner: String?, id: Long) {
        opening.remove(owner to id)
    }
}
