// Stand-in for the conversation SDK's com.alibaba.ty.conv.ConvEvent: a plain holder of the event fields the app reads.
package com.alibaba.ty.conv;

public class ConvEvent {
    private ConvConstants.ConvEventType eventType;
    private boolean terminate;
    private String response = "";
    private String roundId = "";
    private String dialogId = "";

    public ConvEvent() {
    }

    /** An event as the dialog SDK stand-in hands it on: its type, the service's JSON and its ids. */
    public ConvEvent(ConvConstants.ConvEventType eventType, String response, String roundId, String dialogId) {
        this.eventType = eventType;
        this.response = response;
        this.roundId = roundId;
        this.dialogId = dialogId;
    }

    public ConvConstants.ConvEventType getEventType() {
        return eventType;
    }

    public boolean getTerminate() {
        return terminate;
    }

    public String getResponse() {
        return response;
    }

    public String getRoundId() {
        return roundId;
    }

    public String getDialogId() {
        return dialogId;
    }
}
