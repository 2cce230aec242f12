// Stand-in for JPush's cn.jpush.android.cache.Sp: no JPush cache exists here, so every key reads as its default.
package cn.jpush.android.cache;

import android.content.Context;

public class Sp {
    public static <T> T get(Context context, Key<T> key) {
        return key.defaultValue;
    }
}
