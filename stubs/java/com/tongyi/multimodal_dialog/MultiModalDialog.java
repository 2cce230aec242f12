// Stand-in for the Tongyi multimodal dialog SDK's com.tongyi.multimodal_dialog.MultiModalDialog: the cloud dialog is not available here.
package com.tongyi.multimodal_dialog;

import android.content.Context;

import com.tongyi.multimodal_dialog.data.IDialogCallback;
import com.tongyi.multimodal_dialog.data.TYError;
import com.tongyi.multimodal_dialog.data.request.MultiModalRequestParam;

import org.json.JSONObject;

public class MultiModalDialog {
    public static boolean wsUseInternalAEC = false;

    private IDialogCallback callback;

    public MultiModalDialog(Context context, String url, Constant.ChainMode chainMode,
                            String workspaceId, String appId, Constant.DialogMode dialogMode) {
    }

    public void setDialogTimeout(long timeoutMs) {
    }

    /** Keeps the callback; the failure is reported once, when start is called. */
    public void createConversation(MultiModalRequestParam param, IDialogCallback callback) {
        this.callback = callback;
    }

    /** Reports through onErrorReceived that the service is not available here. */
    public void start(String apiKey, String dialogId, String taskId) {
        IDialogCallback cb = callback;
        if (cb != null) {
            cb.onErrorReceived(new TYError("Tongyi multimodal dialog service is not available here"));
        }
    }

    public void startSpeech() {
    }

    public void stopSpeech() {
    }

    public void cancelSpeech() {
    }

    public void interrupt() {
    }

    public void sendAudioData(byte[] data) {
    }

    public void sendRefData(byte[] data) {
    }

    public void sendResponseStarted() {
    }

    public void sendResponseEnded() {
    }

    public void requestToRespond(String type, String text, JSONObject params) {
    }

    public void destroy() {
        callback = null;
    }
}
