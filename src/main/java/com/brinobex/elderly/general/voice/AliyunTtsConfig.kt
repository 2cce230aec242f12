/*
 * Build-time settings of Aliyun's speech synthesis (DashScope). The key is not part of the sources:
 * set API_KEY and rebuild; while it is blank, AliyunTtsEngine stays off and says so.
 */
package com.brinobex.elderly.general.voice

object AliyunTtsConfig {
    const val API_KEY = ""
}
