// Stand-in for the Tongyi multimodal dialog SDK's com.tongyi.multimodal_dialog.record.IRecorderCallback: recorder callbacks.
package com.tongyi.multimodal_dialog.record;

public interface IRecorderCallback {
    void onRecorderStart();

    void onRecorderStop();

    void onRecordStateChanged(TYAudioRecorder.RecordState state);

    int onRecorderData(byte[] data, int len, boolean firstPack);
}
