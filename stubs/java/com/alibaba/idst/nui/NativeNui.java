// Stand-in for Alibaba NUI's com.alibaba.idst.nui.NativeNui, the client of a cloud streaming speech
// synthesizer that can't be reached here: each text it is sent becomes silence in the requested PCM
// format (the "sample_rate" of the parameters), its length growing with the text, delivered through
// the task's callback on a worker thread; stopping the input completes the task, cancelling drops it.
package com.alibaba.idst.nui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeNui {
    /** Non-zero code returned for a call without an open task. */
    private static final int ERROR_NO_TASK = -1;
    /** Milliseconds of audio per character of text, and the length of one delivered piece. */
    private static final int MS_PER_CHAR = 60;
    private static final int PIECE_MS = 200;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "NUI-TTS");
        thread.setDaemon(true);
        return thread;
    });
    private INativeStreamInputTtsCallback callback;
    private String sessionId;
    private int bytesPerMs;
    /** Raised by every start and cancel; queued work delivers only while its task is the latest. */
    private volatile int task;

    public NativeNui(Constants.ModeType mode) {
    }

    public int startStreamInputTts(INativeStreamInputTtsCallback callback, String ticket,
                                   String parameters, String sessionId, int logLevel,
                                   boolean saveLog) {
        open(callback, parameters, sessionId);
        return 0;
    }

    /** One-shot: synthesizes text, then completes the task. */
    public int asyncPlayStreamInputTts(INativeStreamInputTtsCallback callback, String ticket,
                                       String parameters, String text, String sessionId,
                                       int logLevel, boolean saveLog) {
        open(callback, parameters, sessionId);
        sendStreamInputTts(text);
        return asyncStopStreamInputTts();
    }

    public int sendStreamInputTts(String text) {
        INativeStreamInputTtsCallback cb = callback;
        if (cb == null) return ERROR_NO_TASK;
        int current = task;
        int total = Math.max(1, text.codePointCount(0, text.length())) * MS_PER_CHAR * bytesPerMs;
        worker.execute(() -> {
            int sent = 0;
            while (sent < total && task == current) {
                int len = Math.min(PIECE_MS * bytesPerMs, total - sent);
                sent += len;
                cb.onStreamInputTtsDataCallback(new byte[len]);
            }
            if (task == current) event(cb, INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SENTENCE_SYNTHESIS);
        });
        return 0;
    }

    public int asyncStopStreamInputTts() {
        INativeStreamInputTtsCallback cb = callback;
        if (cb == null) return ERROR_NO_TASK;
        int current = task;
        worker.execute(() -> {
            if (task == current) event(cb, INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SYNTHESIS_COMPLETE);
        });
        return 0;
    }

    public int cancelStreamInputTts() {
        task++;
        callback = null;
        return 0;
    }

    private void open(INativeStreamInputTtsCallback callback, String parameters, String sessionId) {
        task++;
        this.callback = callback;
        this.sessionId = sessionId;
        int sampleRate;
        try {
            sampleRate = new JSONObject(parameters).optInt("sample_rate", 16000);
        } catch (JSONException e) {
            sampleRate = 16000;
        }
        bytesPerMs = sampleRate * 2 / 1000;
    }

    private void event(INativeStreamInputTtsCallback cb, INativeStreamInputTtsCallback.StreamInputTtsEvent event) {
        cb.onStreamInputTtsEventCallback(event, "", sessionId, 0, "", "", "");
    }
}
