// Stand-in for the Tongyi multimodal dialog SDK's com.tongyi.multimodal_dialog.MultiModalDialog: a
// client of the cloud dialog service (DashScope's multimodal dialog over a WebSocket) at the url it
// is given. The app names the cloud host; with the `elderly.server` setting that url is the stand-in
// backend (stubs/backend VoiceCallArea), which, as the cloud service does, detects speech in the
// microphone audio, takes its transcript (from seed.json "asr_transcripts", in turn) and makes the
// reply. This client sends the session's calls as directives (JSON text frames, run-task /
// continue-task / finish-task with payload.input.directive) and the microphone's PCM as binary
// frames, and answers the app through IDialogCallback from the events the service sends back
// (payload.output.event): Started, DialogStateChanged, SpeechStarted (handed on as an SdkStatus
// event with payload.state.dialog_state and vad.voice_status), SpeechContent, RespondingStarted,
// RespondingContent, RespondingEnded, RequestAccepted (the interrupt's result). It does no echo
// cancellation and plays no audio of its own.
package com.tongyi.multimodal_dialog;

import android.content.Context;

import com.alibaba.ty.conv.ConvConstants;
import com.alibaba.ty.conv.ConvEvent;
import com.tongyi.multimodal_dialog.data.IDialogCallback;
import com.tongyi.multimodal_dialog.data.TYError;
import com.tongyi.multimodal_dialog.data.request.MultiModalRequestParam;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class MultiModalDialog {
    public static boolean wsUseInternalAEC = false;

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String url;
    private final String workspaceId;
    private final String appId;
    private final Constant.DialogMode dialogMode;
    private long dialogTimeoutMs;
    private MultiModalRequestParam param;
    private volatile IDialogCallback callback;
    private volatile WebSocket socket;
    private volatile boolean started;
    private volatile ConvConstants.DialogState dialogState = ConvConstants.DialogState.DIALOG_IDLE;
    private String taskId = "";
    private String dialogId = "";

    public MultiModalDialog(Context context, String url, Constant.ChainMode chainMode,
                            String workspaceId, String appId, Constant.DialogMode dialogMode) {
        this.url = url;
        this.workspaceId = workspaceId;
        this.appId = appId;
        this.dialogMode = dialogMode;
    }

    /** Kept for the service's idle timeout; this stand-in lets the service decide. */
    public void setDialogTimeout(long timeoutMs) {
        dialogTimeoutMs = timeoutMs;
    }

    /** Keeps the request parameters and the callback; nothing is sent before start. */
    public void createConversation(MultiModalRequestParam param, IDialogCallback callback) {
        this.param = param;
        this.callback = callback;
    }

    /** Opens the socket with the API key and sends the Start directive once it is open. */
    public void start(String apiKey, String dialogId, String taskId) {
        this.taskId = taskId;
        this.dialogId = dialogId == null ? "" : dialogId;
        Request request;
        try {
            request = new Request.Builder()
                    .url(url)
                    .header("Authorization", "bearer " + apiKey)
                    .build();
        } catch (IllegalArgumentException e) {
            fail("多模态服务地址无效：" + url);
            return;
        }
        socket = CLIENT.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                JSONObject input = new JSONObject();
                put(input, "workspace_id", workspaceId);
                put(input, "app_id", appId);
                put(input, "dialog_id", MultiModalDialog.this.dialogId);
                put(input, "mode", dialogMode.name());
                JSONObject payload = new JSONObject();
                put(payload, "model", "multimodal-dialog");
                put(payload, "parameters", param == null ? new JSONObject() : param.toJson());
                send("run-task", "Start", input, payload);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handle(text);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (socket == webSocket) {
                    fail(t.getMessage() == null ? "多模态服务连接失败" : t.getMessage());
                }
            }
        });
    }

    public void startSpeech() {
        directive("SendSpeech", new JSONObject());
    }

    public void stopSpeech() {
        directive("StopSpeech", new JSONObject());
    }

    public void cancelSpeech() {
        directive("CancelSpeech", new JSONObject());
    }

    /** Asks to speak over the current reply; the service's RequestAccepted is the interrupt's result. */
    public void interrupt() {
        directive("RequestToSpeak", new JSONObject());
    }

    public void sendAudioData(byte[] data) {
        WebSocket ws = socket;
        if (ws != null && started) ws.send(ByteString.of(data));
    }

    /** The played audio is the echo canceller's reference; the stand-in cancels no echo. */
    public void sendRefData(byte[] data) {
    }

    public void sendResponseStarted() {
        directive("LocalRespondingStarted", new JSONObject());
    }

    public void sendResponseEnded() {
        directive("LocalRespondingEnded", new JSONObject());
    }

    public void requestToRespond(String type, String text, JSONObject params) {
        JSONObject input = new JSONObject();
        put(input, "type", type);
        put(input, "text", text);
        put(input, "parameters", params);
        directive("RequestToRespond", input);
    }

    /** Sends the Stop directive, closes the socket and drops the callback. */
    public void destroy() {
        WebSocket ws = socket;
        if (ws != null) {
            send("finish-task", "Stop", new JSONObject(), new JSONObject());
            ws.close(1000, "destroy");
        }
        socket = null;
        started = false;
        callback = null;
    }

    private void directive(String name, JSONObject input) {
        if (started) send("continue-task", name, input, new JSONObject());
    }

    private void send(String action, String directive, JSONObject input, JSONObject payload) {
        WebSocket ws = socket;
        if (ws == null) return;
        JSONObject header = new JSONObject();
        put(header, "action", action);
        put(header, "task_id", taskId);
        put(header, "streaming", "duplex");
        put(input, "directive", directive);
        put(input, "dialog_id", dialogId);
        put(payload, "input", input);
        JSONObject message = new JSONObject();
        put(message, "header", header);
        put(message, "payload", payload);
        ws.send(message.toString());
    }

    private void handle(String text) {
        IDialogCallback cb = callback;
        if (cb == null) return;
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        JSONObject header = message.optJSONObject("header");
        if (header != null && "task-failed".equals(header.optString("event"))) {
            fail(header.optString("error_message", "多模态服务发生错误"));
            return;
        }
        JSONObject payload = message.optJSONObject("payload");
        JSONObject output = payload == null ? null : payload.optJSONObject("output");
        if (output == null) return;
        String roundId = output.optString("round_id");
        if (!output.optString("dialog_id").isEmpty()) dialogId = output.optString("dialog_id");
        switch (output.optString("event")) {
            case "Started":
                started = true;
                cb.onStartResult(true, null);
                cb.onReadyToSpeech(dialogId);
                event(cb, ConvConstants.ConvEventType.EVENT_CONVERSATION_STARTED, text, roundId);
                break;
            case "DialogStateChanged":
                dialogState = dialogState(output.optString("state"));
                cb.onConvStateChangedCallback(dialogState);
                break;
            case "SpeechStarted":
                event(cb, ConvConstants.ConvEventType.EVENT_OTHER_MESSAGE, sdkStatus(), roundId);
                break;
            case "SpeechContent":
                event(cb, ConvConstants.ConvEventType.EVENT_HUMAN_SPEAKING_DETAIL, text, roundId);
                break;
            case "RespondingStarted":
                event(cb, ConvConstants.ConvEventType.EVENT_DATA_OUTPUT_STARTED, text, roundId);
                break;
            case "RespondingContent":
                event(cb, ConvConstants.ConvEventType.EVENT_RESPONDING_DETAIL, text, roundId);
                break;
            case "RespondingEnded":
                event(cb, ConvConstants.ConvEventType.EVENT_DATA_OUTPUT_COMPLETED, text, roundId);
                break;
            case "RequestAccepted":
                if ("RequestToSpeak".equals(output.optString("directive"))) cb.onInterruptResult(true, null);
                break;
            default:
                event(cb, ConvConstants.ConvEventType.EVENT_OTHER_MESSAGE, text, roundId);
        }
    }

    /** The SDK's own status event for speech heard while in the current dialog state. */
    private String sdkStatus() {
        JSONObject output = new JSONObject();
        put(output, "event", "SdkStatus");
        JSONObject vad = new JSONObject();
        put(vad, "voice_status", "VoiceStarted");
        JSONObject state = new JSONObject();
        put(state, "dialog_state", stateName(dialogState));
        put(state, "vad", vad);
        JSONObject payload = new JSONObject();
        put(payload, "output", output);
        put(payload, "state", state);
        JSONObject message = new JSONObject();
        put(message, "payload", payload);
        return message.toString();
    }

    private void event(IDialogCallback cb, ConvConstants.ConvEventType type, String response, String roundId) {
        cb.onConvEventCallback(new ConvEvent(type, response, roundId, dialogId));
    }

    private void fail(String message) {
        IDialogCallback cb = callback;
        if (cb == null) return;
        if (started) {
            cb.onErrorReceived(new TYError(message));
        } else {
            cb.onStartResult(false, new TYError(message));
        }
    }

    private static ConvConstants.DialogState dialogState(String name) {
        switch (name) {
            case "Idle":
                return ConvConstants.DialogState.DIALOG_IDLE;
            case "Listening":
                return ConvConstants.DialogState.DIALOG_LISTENING;
            case "Thinking":
                return ConvConstants.DialogState.DIALOG_THINKING;
            case "Responding":
                return ConvConstants.DialogState.DIALOG_RESPONDING;
            default:
                return ConvConstants.DialogState.DIALOG_INVALID;
        }
    }

    private static String stateName(ConvConstants.DialogState state) {
        switch (state) {
            case DIALOG_LISTENING:
                return "Listening";
            case DIALOG_THINKING:
                return "Thinking";
            case DIALOG_RESPONDING:
                return "Responding";
            case DIALOG_IDLE:
                return "Idle";
            default:
                return "Invalid";
        }
    }

    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
