// Stand-in for iFlytek SparkChain's SDK settings (com.iflytek.sparkchain.core.SparkChainConfig): holds the credentials SparkChain.init is given.
package com.iflytek.sparkchain.core;

public class SparkChainConfig {
    String appId = "";
    String apiKey = "";
    String apiSecret = "";

    public static SparkChainConfig builder() {
        return new SparkChainConfig();
    }

    public SparkChainConfig appID(String value) {
        appId = value;
        return this;
    }

    public SparkChainConfig apiKey(String value) {
        apiKey = value;
        return this;
    }

    public SparkChainConfig apiSecret(String value) {
        apiSecret = value;
        return this;
    }
}
