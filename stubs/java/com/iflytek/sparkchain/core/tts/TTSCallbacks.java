// Stand-in for iFlytek SparkChain's com.iflytek.sparkchain.core.tts.TTSCallbacks: the three synthesis callbacks.
package com.iflytek.sparkchain.core.tts;

public interface TTSCallbacks {
    void onResult(TTS.TTSResult result, Object usrTag);

    void onEvent(TTS.TTSEvent event, Object usrTag);

    void onError(TTS.TTSError error, Object usrTag);
}
