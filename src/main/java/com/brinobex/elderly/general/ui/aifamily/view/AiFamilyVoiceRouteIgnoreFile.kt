/*
 * A singleton file callback that discards any file it receives.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import java.io.File

//停止语音会话时的文件回调，不做任何处理。
object AiFamilyVoiceRouteIgnoreFile : (File) -> Unit {
    override fun invoke(file: File) {
    }
}
