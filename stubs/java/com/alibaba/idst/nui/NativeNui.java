// Stand-in for Alibaba NUI's com.alibaba.idst.nui.NativeNui: no native engine here, so every call fails.
package com.alibaba.idst.nui;

public class NativeNui {
    /** Non-zero code returned by every call because the engine cannot run here. */
    private static final int ERROR_NOT_AVAILABLE = -1;
    private static final String MESSAGE_NOT_AVAILABLE = "Alibaba NUI speech engine is not available here";

    public NativeNui(Constants.ModeType mode) {
    }

    /** Reports TASK_FAILED through the callback and returns a non-zero code. */
    public int startStreamInputTts(INativeStreamInputTtsCallback callback, String ticket,
                                   String parameters, String sessionId, int logLevel,
                                   boolean saveLog) {
        return fail(callback, sessionId);
    }

    /** Reports TASK_FAILED through the callback and returns a non-zero code. */
    public int asyncPlayStreamInputTts(INativeStreamInputTtsCallback callback, String ticket,
                                       String parameters, String text, String sessionId,
                                       int logLevel, boolean saveLog) {
        return fail(callback, sessionId);
    }

    public int sendStreamInputTts(String text) {
        return ERROR_NOT_AVAILABLE;
    }

    public int asyncStopStreamInputTts() {
        return ERROR_NOT_AVAILABLE;
    }

    public int cancelStreamInputTts() {
        return ERROR_NOT_AVAILABLE;
    }

    private static int fail(INativeStreamInputTtsCallback callback, String sessionId) {
        if (callback != null) {
            callback.onStreamInputTtsEventCallback(
                    INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_TASK_FAILED,
                    "", sessionId, ERROR_NOT_AVAILABLE, MESSAGE_NOT_AVAILABLE, "", "");
        }
        return ERROR_NOT_AVAILABLE;
    }
}
