// Stand-in for JPush's cn.jpush.android.api.CmdMessage: a plain holder of the fields the app reads.
package cn.jpush.android.api;

import android.os.Bundle;

public class CmdMessage {
    public int cmd;
    public int errorCode;
    public String msg;
    public Bundle extra;
}
