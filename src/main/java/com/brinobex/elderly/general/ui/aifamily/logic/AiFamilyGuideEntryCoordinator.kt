/*
 * Keeps a one-shot, per-user flag for showing the home guide, guarded by one lock;
 * consumePendingHomeGuide returns true once for the recorded user.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

object AiFamilyGuideEntryCoordinator {
    private val lock = Any()
    private var pendingHomeGuideUserId: String? = null

    fun recordDecision(userId: String, shouldShowGuide: Boolean) {
        synchronized(lock) {
            // A blank id leaves any earlier pending decision untouched.
            if (userId.isBlank()) return
            pendingHomeGuideUserId = if (shouldShowGuide) userId else null
        }
    }

    fun consumePendingHomeGuide(userId: String): Boolean =
        synchronized(lock) {
            if (userId.isBlank() || pendingHomeGuideUserId != userId) {
                false
            } else {
                // Clearing here makes a second call for the same user return false.
                pendingHomeGuideUserId = null
                true
            }
        }

    internal fun reset() {
        synchronized(lock) {
            pendingHomeGuideUserId = null
        }
    }
}
