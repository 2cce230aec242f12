// Stand-in for JPush's cn.jpush.android.api.NotificationMessage: a plain holder of the fields the app reads.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationTitle;
    public String notificationContent;
    /** Extras as a JSON string. */
    public String notificationExtras;
}
