// Stand-in for the Tongyi multimodal dialog SDK's com.tongyi.multimodal_dialog.data.TYError: an error message holder.
package com.tongyi.multimodal_dialog.data;

public class TYError {
    private final String message;

    public TYError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
