/*
 * Settings for opening a multimodal session, with push-to-talk and female-voice defaults.
 */
package com.brinobex.elderly.multimodal

data class MultimodalSessionConfig(
    val url: String,
    val apiKey: String,
    val workspaceId: String,
    val appId: String,
    val userId: String,
    val deviceId: String,
    val dialogId: String? = null,
    val interactionMode: MultimodalInteractionMode = MultimodalInteractionMode.PUSH_TO_TALK,
    val ttsVoice: TtsVoice = TtsVoice.FEMALE,
) {
    /**
     * Requires only url, apiKey, workspaceId and appId to be non-blank; userId and deviceId are
     * not checked.
     */
    fun isComplete(): Boolean {
        return url.isNotBlank() &&
            apiKey.isNotBlank() &&
            workspaceId.isNotBlank() &&
            appId.isNotBlank()
    }
}
