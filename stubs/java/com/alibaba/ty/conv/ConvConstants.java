// Stand-in for the conversation SDK's com.alibaba.ty.conv.ConvConstants: the enums and int conversions the app uses.
package com.alibaba.ty.conv;

/**
 * Dialog state and event enums; toInt gives the ordinal: DIALOG_IDLE 0, DIALOG_INVALID 4.
 */
public class ConvConstants {
    public enum DialogState {
        DIALOG_IDLE,
        DIALOG_LISTENING,
        DIALOG_THINKING,
        DIALOG_RESPONDING,
        DIALOG_INVALID;

        public static int toInt(DialogState state) {
            return state.ordinal();
        }
    }

    public enum ConvAppAction {
        ;

        public static int toInt(ConvAppAction action) {
            return action.ordinal();
        }
    }

    public enum ConvStateType {
        ;

        public static int toInt(ConvStateType state) {
            return state.ordinal();
        }
    }

    public enum ConvEventType {
        EVENT_CONVERSATION_STARTED,
        EVENT_CONVERSATION_COMPLETED,
        EVENT_HUMAN_SPEAKING_DETAIL,
        EVENT_RESPONDING_DETAIL,
        EVENT_DATA_OUTPUT_STARTED,
        EVENT_DATA_OUTPUT_COMPLETED,
        EVENT_OTHER_MESSAGE
    }
}
