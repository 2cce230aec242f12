// Stand-in for iFlytek SparkChain's SDK entry (com.iflytek.sparkchain.core.SparkChain), the client of a
// cloud speech service that can't be reached here: init succeeds once it is given credentials.
package com.iflytek.sparkchain.core;

import android.content.Context;

public class SparkChain {
    private static final SparkChain INSTANCE = new SparkChain();

    public static SparkChain getInst() {
        return INSTANCE;
    }

    /** Returns 0 on success, -1 when a credential is missing. */
    public int init(Context context, SparkChainConfig config) {
        return config.appId.isEmpty() || config.apiKey.isEmpty() || config.apiSecret.isEmpty() ? -1 : 0;
    }
}
