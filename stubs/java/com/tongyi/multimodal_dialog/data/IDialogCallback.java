// Stand-in for the Tongyi multimodal dialog SDK's com.tongyi.multimodal_dialog.data.IDialogCallback: the dialog callbacks the app overrides.
package com.tongyi.multimodal_dialog.data;

import android.view.SurfaceView;

import com.alibaba.ty.conv.ConvConstants;
import com.alibaba.ty.conv.ConvEvent;
import com.tongyi.multimodal_dialog.Constant;

/**
 * Dialog session callbacks; MultiModalDialog here calls the state, event, ready, start, interrupt
 * and error ones.
 */
public interface IDialogCallback {
    void onConvStateChangedCallback(ConvConstants.DialogState state);

    void onConvEventCallback(ConvEvent event);

    void onSynthesizedSpeech(byte[] bytes);

    void onSpeechTimeout(long timeout);

    void onReadyToSpeech(String dialogId);

    void onStartResult(boolean success, TYError error);

    void onInterruptResult(boolean success, TYError error);

    void onErrorReceived(TYError errorInfo);

    void onGotRenderView(SurfaceView renderView);

    void onPlaybackAudioData(byte[] bytes);

    void onKeyWordSpotted(String word, Constant.KeyWordsType type);

    void onConvSoundLevelCallback(float level, Constant.TYVolumeSourceType type);

    void onDebugInfoTrack(int level, Constant.TYDebugInfoType type, String debugInfo);
}
