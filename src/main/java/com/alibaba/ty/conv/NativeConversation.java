/*
 * Wraps a native conversation engine behind a Java object. The static block loads the JNI library
 * once per class loader. createConversation then gets a native handle and stores the listener, and
 * each later call passes that handle to a matching native method. The expected order is create,
 * connect, then the audio, reference, response and action calls, then disconnect or interrupt, and
 * finally destroyConversation, which releases the handle; finalize also calls it. The private
 * onConv*_ methods forward native events to the stored INativeConvCallback, while handle, callback
 * and the static stoppingFlag are the state every entry point checks in the same order.
 */
package com.alibaba.ty.conv;

import android.util.Log;

/**
 * @file Native Conversation
 */
public class NativeConversation {
    private static final String TAG = "NativeConversation_JAVA";
    /**
     * Set only by the static initializer. When it is false, every public method returns 999999 (or
     * an empty string) before any native method is reached, because calling an unbound native
     * method would throw UnsatisfiedLinkError.
     */
    private static boolean soLoadedInThisClassLoader = false;

    static {
        Log.i(TAG, "load library NativeConversation");
        // Catching Throwable rather than only UnsatisfiedLinkError means any load failure leaves
        // the class initialized and usable in a degraded mode, instead of failing class
        // initialization.
        try {
            System.loadLibrary("conversationjni_public");
            soLoadedInThisClassLoader = true;
            Log.i(TAG, "load library succeeded");
        } catch (Throwable e) {
            soLoadedInThisClassLoader = false;
            Log.e(TAG, "load library failed, " + e);
        }
        Log.i(TAG, "load library done");
    }

    /**
     * Singleton created lazily by GetInstance; the public constructor still lets callers make
     * further independent instances, each with its own handle and callback.
     */
    private static NativeConversation conv_ = null;
    /**
     * Listener supplied to createConversation. A non-zero handle with a null callback is treated
     * as inconsistent by the entry points, which destroy that handle and return 57.
     */
    private INativeConvCallback callback = null;
    /**
     * Opaque native handle, where 0 means not created or already destroyed; every native call
     * except native_get_version is skipped while it is 0.
     */
    private long handle = 0;
    /**
     * Static, so it is shared by every instance. It is set by disconnect and by completed or
     * terminating events, and cleared by createConversation and connect; while it is true, both
     * setAction overloads return 55.
     */
    private static boolean stoppingFlag = false;

    public NativeConversation() {
        // Only logs; the native object is made later by createConversation, so a new instance
        // holds handle 0 until then.
        if(!soLoadedInThisClassLoader){
            Log.e(TAG, "library is not loaded");
            return;
        }
        Log.i(TAG, "new NativeConversation [" + super.hashCode() + "]");
    }

    /**
     * 获取NativeConversation
     */
    public static synchronized NativeConversation GetInstance(){
        // Creation runs under the class lock, so concurrent first calls get one instance. It is
        // created even when the library failed to load, and its methods then return 999999.
        if(conv_ == null){
            conv_ = new NativeConversation();
        }

        Log.i(TAG, "return NativeConversation [" + conv_.hashCode() + "]");

        return conv_;
    }

    @Override
    protected void finalize(){
        // Releases the native handle if the object is collected without an explicit
        // destroyConversation; when the handle is already 0, this only logs and returns 57.
        destroyConversation();
    }

    /**
     * 创建Conversation
     * @param callback           回调
     * @return                   conv err code
     */
    public int createConversation(final INativeConvCallback callback){
        // Locking on the instance keeps create, destroy and the other guarded calls from
        // interleaving their reads and writes of handle and callback.
        synchronized (this) {
            if(!soLoadedInThisClassLoader){
                Log.e(TAG, "library is not loaded");
                return 999999;
            }

            // The callback is stored before native creation and set back to null below if the
            // handle comes back 0, so a failed create leaves both callback and handle empty.
            this.callback = callback;

            handle = native_create_conversation();
            if(handle == 0){
                Log.e(TAG, "handle is zero, the conversation has not been created yet.");

                this.callback = null;

                return 57;
            }

            // Resets the shared stopping flag so that setAction is accepted for the new
            // conversation.
            stoppingFlag = false;

            Log.i(TAG, "[" + super.hashCode() + "] create conversation with handle " + handle + " and cb " + this.callback);

            return 0;
        }
    }

    /**
     * 销毁Conversation
     * @return                   conv err code
     */
    public int destroyConversation(){
        synchronized (this) {
            if(!soLoadedInThisClassLoader){
                Log.e(TAG, "library is not loaded");
                return 999999;
            }

            Log.i(TAG, "[" + super.hashCode() + "] destroy conversation with handle " + handle + " and cb " + callback);

            // Stays 57 when there is no handle; otherwise the native destroy result is returned
            // unchanged.
            int ret = 57;

            if(handle != 0)
            {
                ret = native_destroy_conversation(handle);
            }
            else
            {
                Log.e(TAG, "handle is zero, the conversation has not been created yet.");
            }

            // Handle and callback are cleared whatever the native result was, so every guarded
            // entry point returns 57 until createConversation runs again.
            handle = 0;
            callback = null;

            return ret;
        }
    }

    /**
     * 开始识别
     * @param parameters            附加参数
     * @return                      conv err code
     */
    public int connect(String parameters){
        synchronized (this) {
            if(!soLoadedInThisClassLoader){
                Log.e(TAG, "library is not loaded");
                return 999999;
            }

            // Guard sequence shared by the handle-based entry points. A missing library returns
            // 999999; a zero handle clears the callback and returns 57; a handle without a
            // callback is destroyed, zeroed and returns 57. Only a live handle with a callback
            // reaches native code.
            if(handle == 0){
                Log.e(TAG, "handle is zero, the conversation has not been created yet.");
                callback = null;
                return 57;
            }

            if(callback == null){
                Log.e(TAG, "callback is null, the conversation has not been created yet.");

                native_destroy_conversation(handle);

                handle = 0;

                return 57;
            }

            // Clearing the flag here lets setAction work again after an earlier disconnect or
            // completion event.
            stoppingFlag = false;

            Log.i(TAG, "connect with handle " + handle + " and cb " + callback);

            return native_connect(handle, parameters);
        }
    }

    /**
     * 停止识别
     * @return                      conv err code
     */
    public int disconnect(){
        synchronized (this) {
            if(!soLoadedInThisClassLoader){
                Log.e(TAG, "library is not loaded");
                return 999999;
            }

            if(handle == 0){
                Log.e(TAG, "handle is zero, the conversation has not been created yet.");
                callback = null;
                return 57;
            }

            if(callback == null){
                Log.e(TAG, "callback is null, the conversation has not been created yet.");
                native_destroy_conversation(handle);
                handle = 0;
                return 57;
            }

            // The flag is set before the native disconnect, so any setAction from now on returns
            // 55, even while the disconnect is still running.
            stoppingFlag = true;

            Log.i(TAG, "disconnect with handle " + handle + " and cb " + callback);

            return native_disconnect(handle);
        }
    }

    /**
     * 停止识别-立刻响应
     * @return                      conv err code
     */
    public int interrupt(){
        synchronized (this) {
            if(!soLoadedInThisClassLoader){
                Log.e(TAG, "library is not loaded");
                return 999999;
            }

            if(handle == 0){
                Log.e(TAG, "the conversation has not been created yet.");
                callback = null;
                return 57;
            }

            if(callback == null){
                Log.e(TAG, "the conversation has not been created yet.");

                native_destroy_conversation(handle);

                handle = 0;

                return 57;
            }

            // Unlike disconnect, this leaves stoppingFlag unchanged, so setAction is still
            // accepted after an interrupt unless a completion or terminating event sets the flag.
            return native_interrupt(handle);
        }
    }

    /**
     * 发送语音数据
     * @param buffer     语音数据
     * @return           conv err code
     */
    public int sendAudioData(byte[] buffer, int size){
        synchronized (this) {
            if(!soLoadedInThisClassLoader){
                Log.e(TAG, "library is not loaded");
                return 999999;
            }

            if(handle == 0){
                Log.e(TAG, "the conversation has not been created yet.");
                callback = null;
                return 57;
            }

            if(callback == null){
                Log.e(TAG, "the conversation has not been created yet.");

                native_destroy_conversation(handle);

                handle = 0;

                return 57;
            }

            // buffer and size go to native unchanged; the Java side does not check size against
            // buffer.length.
            return native_send_audio_data(handle, buffer, size);
        }
    }

    /**
     * 发送参考语音数据
     * @param buffer     参考语音数据
     * @return           conv err code
     */
    public int sendRefData(byte[] buffer, int size){
        synchronized (this) {
            if(!soLoadedInThisClassLoader){
                Log.e(TAG, "library is not loaded");
                return 999999;
            }

            if(handle == 0){
                Log.e(TAG, "the conversation has not been created yet.");
                callback = null;
                return 57;
            }

            if(callback == null){
                Log.e(TAG, "the conversation has not been created yet.");

                native_destroy_conversation(handle);

                handle = 0;

                return 57;
            }

            // Same guards and pass-through as sendAudioData, but sent through the reference-data
            // native entry.
            return native_send_ref_data(handle, buffer, size);
        }
    }

    /**
     * 发送回复结果
     * @param result     回复结果
     * @return           conv err code
     */
    public int sendResponseData(String result){
        synchronized (this) {
            if(!soLoadedInThisClassLoader){
                Log.e(TAG, "library is not loaded");
                return 999999;
            }

            if(handle == 0){
                Log.e(TAG, "the conversation has not been created yet.");
                callback = null;
                return 57;
            }

            if(callback == null){
                Log.e(TAG, "the conversation has not been created yet.");

                native_destroy_conversation(handle);

                handle = 0;

                return 57;
            }

            // The result string is passed to native as is, including null.
            return native_send_response_data(handle, result);
        }
    }

    /**
     * 更新端侧数据
     * @param buffer     数据
     * @return           conv err code
     */
    public int updateMessage(String buffer){
        synchronized (this) {
            if(!soLoadedInThisClassLoader){
                Log.e(TAG, "library is not loaded");
                return 999999;
            }

            if(handle == 0){
                Log.e(TAG, "handle is zero, the conversation has not been created yet.");
                callback = null;
                return 57;
            }

            if(callback == null){
                Log.e(TAG, "callback is null, the conversation has not been created yet.");

                native_destroy_conversation(handle);

                handle = 0;

                return 57;
            }

            return native_update_message(handle, buffer);
        }
    }

    /**
     * 执行动作
     * @param action     见ConvAppAction
     * @return           conv err code
     */
    public synchronized int setAction(ConvConstants.ConvAppAction action){
        // This overload runs under the instance lock. The handle is copied into a local once and
        // that copy reaches native_set_action, while the cleanup branch reads and writes
        // this.handle directly.
        if(!soLoadedInThisClassLoader){
            Log.e(TAG, "library is not loaded");
            return 999999;
        }

        long handle = this.handle;
        if(handle == 0){
            Log.e(TAG, "the conversation has not been created yet.");
            callback = null;
            return 57;
        }

        if(callback == null){
            Log.e(TAG, "the conversation has not been created yet.");

            native_destroy_conversation(this.handle);

            this.handle = 0;

            return 57;
        }

        // Checked after the handle guards, so a missing conversation reports 57 before a stopping
        // one reports 55.
        if(stoppingFlag){
            Log.e(TAG, "the conversation is stopping or stopped.");
            return 55;
        }

        // The no-data overload passes a null buffer with size 0.
        return native_set_action(handle, ConvConstants.ConvAppAction.toInt(action), null, 0);
    }

    /**
     * 执行动作
     * @param action     见ConvAppAction
     * @param buffer     数据
     * @return           conv err code
     */
    public synchronized int setAction(ConvConstants.ConvAppAction action, byte[] buffer, int size){
        if(!soLoadedInThisClassLoader){
            Log.e(TAG, "library is not loaded");
            return 999999;
        }

        long handle = this.handle;
        if(handle == 0){
            Log.e(TAG, "the conversation has not been created yet.");
            callback = null;
            return 57;
        }

        if(callback == null){
            Log.e(TAG, "the conversation has not been created yet.");

            native_destroy_conversation(this.handle);

            this.handle = 0;

            return 57;
        }

        if(stoppingFlag){
            Log.e(TAG, "the conversation is stopping or stopped.");
            return 55;
        }

        // ConvAppAction.toInt turns the enum into the int the native call takes; buffer and size
        // pass through unchecked.
        return native_set_action(handle, ConvConstants.ConvAppAction.toInt(action), buffer, size);
    }

    /**
     * 获取状态
     * @param state         参数类型
     * @return              int状态 见 ConvStateType
     */
    public int getState(ConvConstants.ConvStateType state){
        synchronized (this) {
            if(!soLoadedInThisClassLoader){
                Log.e(TAG, "library is not loaded");
                return 999999;
            }

            if(handle == 0){
                Log.e(TAG, "the conversation has not been created yet.");
                callback = null;
                return 57;
            }

            if(callback == null){
                Log.e(TAG, "the conversation has not been created yet.");

                native_destroy_conversation(handle);

                handle = 0;

                return 57;
            }

            // The native value is returned directly, so state values and the guard codes 999999
            // and 57 share one int return.
            return native_get_state(handle, ConvConstants.ConvStateType.toInt(state));
        }
    }

    /**
     * 获取impl版本号
     */
    public synchronized String getVersion(){
        if(!soLoadedInThisClassLoader){
            Log.e(TAG, "library is not loaded");
            return "";
        }

        // No handle or callback check is made here, so the stored handle is passed even when it is
        // 0.
        return native_get_version(handle);
    }

    /**
     * 获取参数
     */
    public synchronized String getParameter(String parameters){
        if(!soLoadedInThisClassLoader){
            Log.e(TAG, "library is not loaded");
            return "";
        }

        // Only the handle is checked; a null callback does not block the call, and failures return
        // an empty string instead of a numeric code.
        if(handle == 0){
            Log.e(TAG, "handle is zero, the conversation has not been created yet.");
            callback = null;
            return "";
        }

        return native_get_parameter(handle, parameters);
    }

    /**
     * 获取回复
     */
    public int getResponse(String parameters){
        synchronized (this) {
            if(!soLoadedInThisClassLoader){
                Log.e(TAG, "library is not loaded");
                return 999999;
            }

            if(handle == 0){
                Log.e(TAG, "the conversation has not been created yet.");
                callback = null;
                return 57;
            }

            if(callback == null){
                Log.e(TAG, "the conversation has not been created yet.");

                native_destroy_conversation(handle);

                handle = 0;

                return 57;
            }

            return native_get_response(handle, parameters);
        }
    }

    /* callbacks invoked from native code */
    private void onConvEventCallback_(ConvEvent event){
        // A completion event, or any event marked as terminating, sets the shared stoppingFlag
        // before the listener runs, so setAction calls made from inside the listener already
        // return 55.
        if(callback != null){
            Log.i(TAG, "native callback event " + event.getEventType());

            if(ConvConstants.ConvEventType.EVENT_CONVERSATION_COMPLETED == event.getEventType()) {
                stoppingFlag = true;
            }

            if(event.getTerminate()){
                stoppingFlag = true;
            }

            callback.onConvEventCallback(event);
        }else{
            Log.e(TAG, "callback is null");
        }
    }

    /**
     * Request events go to the listener without touching stoppingFlag.
     */
    private void onConvRequestCallback_(ConvEvent event){
        if(callback != null){
            Log.i(TAG, "native callback request event " + event.getEventType());

            callback.onConvRequestCallback(event);
        }else{
            Log.e(TAG, "callback is null");
        }
    }

    private void onConvConnectionChangedCallback_(int state){
        // Copying the field into a local means a concurrent destroyConversation that nulls it
        // cannot turn this check-then-call into a NullPointerException.
        INativeConvCallback callback = this.callback;
        if(callback != null){
            callback.onConvConnectionChangedCallback(state);
        }else{
            Log.e(TAG, "callback is null");
        }
    }

    private void onConvStateChangedCallback_(int state){
        INativeConvCallback callback = this.callback;
        if(callback != null){
            callback.onConvStateChangedCallback(state);
        }else{
            Log.e(TAG, "callback is null");
        }
    }

    /**
     * Returns 0 when no listener is set; otherwise the listener's int return goes back to the
     * native caller.
     */
    private int onConvDataReceivedCallback_(byte[] buffer){
        int ret = 0;

        INativeConvCallback callback = this.callback;
        if(callback != null){
            ret = callback.onConvDataReceivedCallback(buffer);
        }

        return ret;
    }

    /**
     * Same pattern: size, loop_index and result_size pass through unchanged, and 0 is returned
     * when no listener is set.
     */
    private int onConvDataSendCallback_(byte[] buffer, int size, int loop_index, int result_size){
        int ret = 0;

        INativeConvCallback callback = this.callback;
        if(callback != null){
            ret = callback.onConvDataSendCallback(buffer, size, loop_index, result_size);
        }

        return ret;
    }

    /**
     * Unlike the event callbacks, the sound-level, network and tracking callbacks drop events
     * silently, without logging, when no listener is set.
     */
    private void onConvSoundLevelCallback_(int level, float spl){
        INativeConvCallback callback = this.callback;
        if(callback != null){
            callback.onConvSoundLevelCallback(level, spl);
        }
    }

    private void onConvNetworkEventCallback_(ConvEvent event, int event_type, int start_time){
        INativeConvCallback callback = this.callback;
        if(callback != null){
            callback.onConvNetworkEventCallback(event, event_type, start_time);
        }
    }

    private void onConvEventTrackCallback_(int level, String log){
        INativeConvCallback callback = this.callback;
        if(callback != null){
            callback.onConvEventTrackCallback(level, log);
        }
    }

    /*********************** native call start *************************/
    private native long native_create_conversation();
    /**
     * Bound through JNI to the library loaded in the static block; each takes the handle returned
     * by native_create_conversation.
     */
    private native int native_destroy_conversation(long handle);
    private native int native_connect(long handle, String parameters);
    private native int native_disconnect(long handle);
    private native int native_interrupt(long handle);
    private native int native_send_audio_data(long handle, byte[] buffer, int size);
    private native int native_send_ref_data(long handle, byte[] buffer, int size);
    private native int native_send_response_data(long handle, String result);
    private native int native_update_message(long handle, String buffer);
    private native int native_set_action(long handle, int action, byte[] buffer, int size);
    private native int native_get_state(long handle, int state);
    private native String native_get_version(long handle);
    private native String native_get_parameter(long handle, String parameters);
    private native int native_get_response(long handle, String parameters);
    /*********************** native call end *************************/
}
