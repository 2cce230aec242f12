// Stand-in for JCore's cn.jiguang.api.utils.JCollectionAuth: records nothing, as no data is collected here.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    public static void setAuth(Context context, boolean auth) {
    }
}
