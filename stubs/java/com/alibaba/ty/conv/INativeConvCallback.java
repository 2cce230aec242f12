// Stand-in for the conversation SDK's com.alibaba.ty.conv.INativeConvCallback: the callbacks NativeConversation forwards.
package com.alibaba.ty.conv;

/**
 * Callbacks for conversation events, state, audio buffers, sound level and logs.
 */
public interface INativeConvCallback {
    void onConvEventCallback(ConvEvent event);

    void onConvRequestCallback(ConvEvent event);

    void onConvConnectionChangedCallback(int state);

    void onConvStateChangedCallback(int state);

    int onConvDataReceivedCallback(byte[] buffer);

    int onConvDataSendCallback(byte[] buffer, int size, int loopIndex, int resultSize);

    void onConvSoundLevelCallback(int level, float spl);

    void onConvNetworkEventCallback(ConvEvent event, int eventType, int startTime);

    void onConvEventTrackCallback(int level, String log);
}
