// Stand-in for JPush's cn.jpush.android.api.CustomMessage: a plain holder of the fields the app reads.
package cn.jpush.android.api;

public class CustomMessage {
    public String title;
    public String message;
    public String extra;
}
