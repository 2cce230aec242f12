// Stand-in for Alibaba NUI's com.alibaba.idst.nui.INativeStreamInputTtsCallback: streaming-TTS event and data callbacks.
package com.alibaba.idst.nui;

/**
 * NativeNui in these stubs never sends TASK_FAILED events.
 */
public interface INativeStreamInputTtsCallback {
    enum StreamInputTtsEvent {
        STREAM_INPUT_TTS_EVENT_SYNTHESIS_COMPLETE,
        STREAM_INPUT_TTS_EVENT_SENTENCE_SYNTHESIS,
        STREAM_INPUT_TTS_EVENT_TASK_FAILED
    }

    void onStreamInputTtsEventCallback(StreamInputTtsEvent event, String taskId, String sessionId,
                                       int retCode, String errorMessage, String timestamp,
                                       String allResponse);

    void onStreamInputTtsDataCallback(byte[] data);
}
