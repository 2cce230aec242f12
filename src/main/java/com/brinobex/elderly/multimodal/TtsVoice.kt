/*
 * Three selectable voices, each carrying a fixed voiceName string.
 */
package com.brinobex.elderly.multimodal

enum class TtsVoice(val voiceName: String) {
    FEMALE("longanhuan"),
    MALE("longze_v2"),
    CHILD("longling_v2"),
}
