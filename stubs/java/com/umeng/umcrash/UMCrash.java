// Stand-in for Umeng APM's crash reporter (com.umeng.umsdk:apm): a plain stand-in for the cloud
// crash and performance service. On a host that can't reach Umeng, the SDK's upload threads retry
// its servers without end and run the process out of file handles; here nothing is collected or
// sent, and the settings the app gives are accepted.
package com.umeng.umcrash;

import android.os.Bundle;

public class UMCrash {
    public static void setDebug(boolean enabled) {
    }

    public static void initConfig(Bundle settings) {
    }
}
