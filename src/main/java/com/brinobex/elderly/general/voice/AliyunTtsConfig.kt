/*
 * Settings of Aliyun's speech synthesis (DashScope). The key is not part of the sources: it is read
 * from the system property `aliyun.tts.key`; while it is blank, AliyunTtsEngine stays off and says so.
 */
package com.brinobex.elderly.general.voice

object AliyunTtsConfig {
    val API_KEY: String = System.getProperty("aliyun.tts.key").orEmpty()
}
