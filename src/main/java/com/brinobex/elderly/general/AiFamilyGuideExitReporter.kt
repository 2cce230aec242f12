/*
 * Function object that asks the activity to report the AI family guide exit.
 */
package com.brinobex.elderly.general

internal class AiFamilyGuideExitReporter(
    private val receiver: MainActivity
) : Function0<Unit> {
    override operator fun invoke() {
        receiver.reportAiFamilyGuideExitIfNeeded()
    }
}
