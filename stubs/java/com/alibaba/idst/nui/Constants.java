// Stand-in for Alibaba NUI's com.alibaba.idst.nui.Constants: only the mode the app selects.
package com.alibaba.idst.nui;

public class Constants {
    public enum ModeType {
        MODE_STREAM_INPUT_TTS
    }
}
