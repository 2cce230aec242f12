/*
 * Runs the recording-start callback and returns its error text, or null.
 */
package com.brinobex.elderly.general.ui.home.component

internal suspend fun holdToTalkErrorMessage(onStartRecording: () -> String?): String? =
    onStartRecording()
