/*
 * Icons for the cancel, too-short and network-error voice prompts.
 */
package com.brinobex.elderly.general.ui.home.component

internal enum class VoicePromptIcon { CANCEL, TOO_SHORT, NETWORK_ERROR }
