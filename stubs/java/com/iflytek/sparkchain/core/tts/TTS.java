// Stand-in for iFlytek SparkChain's com.iflytek.sparkchain.core.tts.TTS, a cloud speech synthesizer
// that can't be reached here: aRun synthesizes silence in the configured PCM format, its length
// growing with the text, and delivers it through the registered callbacks on a worker thread in
// pieces, the last one with status 2; stop drops what is still to come.
package com.iflytek.sparkchain.core.tts;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class TTS {
    /** Milliseconds of audio per character of text, and the length of one delivered piece. */
    private static final int MS_PER_CHAR = 60;
    private static final int PIECE_MS = 200;
    /** Result status of the last piece of a run. */
    private static final int STATUS_END = 2;
    private static final int STATUS_CONTINUE = 1;
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SparkChain-TTS");
        thread.setDaemon(true);
        return thread;
    });

    protected final String vcn;
    protected int sampleRate;
    protected String encoding;
    protected int bitDepth;
    protected int channels;
    protected int speed;
    protected int pitch;
    protected int volume;
    private TTSCallbacks callbacks;
    /** Raised by every run and stop; a run delivers only while it is the latest. */
    private final AtomicInteger runs = new AtomicInteger();

    protected TTS(String vcn) {
        this.vcn = vcn;
    }

    public void sampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void encoding(String encoding) {
        this.encoding = encoding;
    }

    public void bitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    public void channels(int channels) {
        this.channels = channels;
    }

    public void speed(int speed) {
        this.speed = speed;
    }

    public void pitch(int pitch) {
        this.pitch = pitch;
    }

    public void volume(int volume) {
        this.volume = volume;
    }

    public void registerCallbacks(TTSCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Starts a run for text and returns 0; the audio follows through the callbacks. */
    public int aRun(String text, Object usrTag) {
        TTSCallbacks cb = callbacks;
        int run = runs.incrementAndGet();
        int bytesPerMs = (sampleRate > 0 ? sampleRate : 16000) * (channels > 0 ? channels : 1)
                * (bitDepth > 0 ? bitDepth / 8 : 2) / 1000;
        int total = Math.max(1, text.codePointCount(0, text.length())) * MS_PER_CHAR * bytesPerMs;
        WORKER.execute(() -> {
            int sent = 0;
            while (cb != null && sent < total && runs.get() == run) {
                int len = Math.min(PIECE_MS * bytesPerMs, total - sent);
                sent += len;
                cb.onResult(new TTSResult(new byte[len], len, sent >= total ? STATUS_END : STATUS_CONTINUE), usrTag);
            }
        });
        return 0;
    }

    public void stop() {
        runs.incrementAndGet();
    }

    public static class TTSResult {
        private final byte[] data;
        private final int len;
        private final int status;

        public TTSResult(byte[] data, int len, int status) {
            this.data = data;
            this.len = len;
            this.status = status;
        }

        public byte[] getData() {
            return data;
        }

        public int getLen() {
            return len;
        }

        public int getStatus() {
            return status;
        }
    }

    public static class TTSEvent {
        private final int type;

        public TTSEvent(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public static class TTSError {
        private final int code;
        private final String errMsg;

        public TTSError(int code, String errMsg) {
            this.code = code;
            this.errMsg = errMsg;
        }

        public int getCode() {
            return code;
        }

        public String getErrMsg() {
            return errMsg;
        }
    }
}
