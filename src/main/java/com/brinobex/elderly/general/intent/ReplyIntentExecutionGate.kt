/*
 * Runs an intent action at most once, and only after playback has finished or been interrupted.
 * Whichever of the two calls arrives second triggers it. cancel blocks any later run.
 */
package com.brinobex.elderly.general.intent

class ReplyIntentExecutionGate {
    private var intentAction: (() -> Unit)? = null
    private var playbackFinishedOrInterrupted = false
    private var executed = false

    fun setIntentAction(action: () -> Unit) {
        val ready = synchronized(this) {
            if (executed) null else {
                intentAction = action
                takeReadyAction()
            }
        }
        // The action is taken under the lock but invoked after the lock is released.
        ready?.invoke()
    }

    fun onPlaybackFinishedOrInterrupted() {
        val ready = synchronized(this) {
            playbackFinishedOrInterrupted = true
            takeReadyAction()
        }
        ready?.invoke()
    }

    fun cancel() = synchronized(this) {
        executed = true
        intentAction = null
    }

    private fun takeReadyAction(): (() -> Unit)? = if (playbackFinishedOrInterrupted && !executed) {
        val action = intentAction
        // Only mark as executed once an action is actually available
        if (action != null) {
            intentAction = null
            executed = true
        }
        action
    } else null
}
