// Stand-in for JPush's cn.jpush.android.api.JPushMessage (alias/tag results): a plain holder of the fields the app reads.
package cn.jpush.android.api;

import java.util.Set;

public class JPushMessage {
    private int sequence;
    private int errorCode;
    private String alias;
    private Set<String> tags;

    public int getSequence() {
        return sequence;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAlias() {
        return alias;
    }

    public Set<String> getTags() {
        return tags;
    }
}
