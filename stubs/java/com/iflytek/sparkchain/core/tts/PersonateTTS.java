// Stand-in for iFlytek SparkChain's com.iflytek.sparkchain.core.tts.PersonateTTS (persona synthesis): setters store values.
package com.iflytek.sparkchain.core.tts;

/**
 * Adds persona settings (spark assist, oral level, scn) to TTS.
 */
public class PersonateTTS extends TTS {
    private boolean sparkAssist;
    private String oralLevel;
    private int scn;

    public PersonateTTS(String vcn) {
        super(vcn);
    }

    public void sparkAssist(boolean sparkAssist) {
        this.sparkAssist = sparkAssist;
    }

    public void oralLevel(String oralLevel) {
        this.oralLevel = oralLevel;
    }

    public void scn(int scn) {
        this.scn = scn;
    }
}
