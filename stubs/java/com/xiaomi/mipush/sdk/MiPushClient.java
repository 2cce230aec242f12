// Stand-in for Xiaomi push's com.xiaomi.mipush.sdk.MiPushClient: never registered here, so no reg id.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static String getRegId(Context context) {
        return null;
    }
}
