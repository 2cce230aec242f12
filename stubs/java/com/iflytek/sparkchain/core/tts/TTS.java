// Stand-in for iFlytek SparkChain's com.iflytek.sparkchain.core.tts.TTS: setters store values; no engine, so aRun fails.
package com.iflytek.sparkchain.core.tts;

public abstract class TTS {
    /** Code reported because the cloud engine cannot run here. */
    static final int ERROR_NOT_AVAILABLE = -1;
    static final String MESSAGE_NOT_AVAILABLE = "iFlytek SparkChain TTS engine is not available here";

    protected final String vcn;
    protected int sampleRate;
    protected String encoding;
    protected int bitDepth;
    protected int channels;
    protected int speed;
    protected int pitch;
    protected int volume;
    private TTSCallbacks callbacks;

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

    /** Reports the engine as unavailable through onError, then returns that non-zero code. */
    public int aRun(String text, Object usrTag) {
        TTSCallbacks cb = callbacks;
        if (cb != null) {
            cb.onError(new TTSError(ERROR_NOT_AVAILABLE, MESSAGE_NOT_AVAILABLE), usrTag);
        }
        return ERROR_NOT_AVAILABLE;
    }

    public void stop() {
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
