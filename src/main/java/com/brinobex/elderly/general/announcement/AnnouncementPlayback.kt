/*
 * One reply home speaks on its own or on request (a proactive announcement, a replayed bubble):
 * the bubble it belongs to and whether it still runs. Completion callbacks compare the playback
 * they were given with the current one, so a late callback of an older playback changes nothing.
 */
package com.brinobex.elderly.general.announcement

class AnnouncementPlayback(val messageId: String) {
    @Volatile
    var finished = false
        private set

    fun finish() {
        finished = true
    }
}
