/*
 * Lists the two speech providers that configuration and logging choose between.
 */
package com.brinobex.elderly.general.voice

/** Concrete text-to-speech provider used by the app. */
enum class TtsProvider {
    IFLYTEK,
    ALIYUN,
}
