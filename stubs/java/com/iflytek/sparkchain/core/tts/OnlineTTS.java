// Stand-in for iFlytek SparkChain's com.iflytek.sparkchain.core.tts.OnlineTTS (online synthesis).
package com.iflytek.sparkchain.core.tts;

public class OnlineTTS extends TTS {
    public OnlineTTS(String vcn) {
        super(vcn);
    }
}
