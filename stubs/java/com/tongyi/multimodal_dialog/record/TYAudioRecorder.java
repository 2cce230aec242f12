// Stand-in for the Tongyi multimodal dialog SDK's com.tongyi.multimodal_dialog.record.TYAudioRecorder: records nothing, as the dialog service is not available here.
package com.tongyi.multimodal_dialog.record;

import android.content.Context;

public class TYAudioRecorder {
    public enum RecordState {
    }

    public TYAudioRecorder(String path, Context context, IRecorderCallback callback, int option) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void release() {
    }
}
