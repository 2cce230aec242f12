// Stand-in for the conversation SDK's com.alibaba.ty.conv.ConvEvent: a plain holder of the event fields the app reads.
package com.alibaba.ty.conv;

public class ConvEvent {
    private ConvConstants.ConvEventType eventType;
    private boolean terminate;
    private String response = "";
    private String roundId = "";
    private String dialogId = "";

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
