/*
 * Playback actions for a detail view, with NoContent alongside Start, Pause and Resume.
 */
package com.brinobex.elderly.general.ui.events

enum class DetailPlaybackAction {
    NoContent,
    Start,
    Pause,
    Resume,
}
