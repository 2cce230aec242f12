// Stand-in for iFlytek SparkChain's SDK entry (com.iflytek.sparkchain.core.SparkChain), a cloud speech service that can't be reached here: init always reports that the engine is not available.
package com.iflytek.sparkchain.core;

import android.content.Context;

public class SparkChain {
    private static final SparkChain INSTANCE = new SparkChain();

    public static SparkChain getInst() {
        return INSTANCE;
    }

    /** Returns 0 on success; the stand-in returns -1: the iFlytek cloud is not available here. */
    public int init(Context context, SparkChainConfig config) {
        return -1;
    }
}
