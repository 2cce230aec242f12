// Stand-in for JPush's cn.jpush.android.api.JPushInterface: no push service here, so nothing registers.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void setNotificationCallBackEnable(Context context, boolean enable) {
    }

    /** "" while no registration has happened, which is always the case here. */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
