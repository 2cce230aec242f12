/*
 * Holds WeChat mini-program identifiers and normalises a launch path.
 */
package com.brinobex.elderly.general.ui.debug

/** 微信小程序配置。 */
object WxMiniProgramConfig {
    const val originalId = "YOUR_WX_ORIGINAL_ID"
    const val appId = "YOUR_WX_APP_ID"
    const val defaultPath = "pages/home/index"

    /**
     * Whitespace is trimmed and blank input falls back to defaultPath, so "  " gives
     * "pages/home/index".
     */
    fun resolvePath(path: String): String =
        path.trim().ifBlank { defaultPath }
}
