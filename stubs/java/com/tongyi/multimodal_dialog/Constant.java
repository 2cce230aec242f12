// Stand-in for the Tongyi multimodal dialog SDK's com.tongyi.multimodal_dialog.Constant: the enums the app names.
package com.tongyi.multimodal_dialog;

public class Constant {
    public enum DialogMode {
        PUSH2TALK,
        TAP2TALK,
        DUPLEX
    }

    public enum ChainMode {
        WEBSOCKET
    }

    public enum KeyWordsType {
    }

    public enum TYVolumeSourceType {
    }

    public enum TYDebugInfoType {
    }
}
